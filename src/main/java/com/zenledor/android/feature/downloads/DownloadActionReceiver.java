/*
 * Turns pause and cancel notification actions into download-manager calls: buildPendingIntent
 * packs the action and download ID into an immutable broadcast, and onReceive reads them back and
 * calls the shared download manager.
 */
package com.zenledor.android.feature.downloads;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import container.AppContainer;

public final class DownloadActionReceiver extends BroadcastReceiver {
	/** The request code keeps the pause and cancel intents of one download apart. */
	static PendingIntent buildPendingIntent(Context ctx, String action, long reqCode) {
		Intent i = new Intent(ctx, DownloadActionReceiver.class)
			.setAction(action)
			.putExtra("download_id", reqCode);
		// For download 7, PAUSE gets request code 14 and any other action gets 15;
		// FLAG_UPDATE_CURRENT replaces the extras of a matching existing intent.
		return PendingIntent.getBroadcast(ctx, (int) (reqCode * 2 + (!"com.zenledor.android.download.PAUSE".equals(action) ? 1 : 0)), i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override public void onReceive(Context context, Intent intent) {
		long id = intent.getLongExtra("download_id", -1);
		// A missing ID reads as -1 and is ignored.
		if (id < 0) return;
		if ("com.zenledor.android.download.PAUSE".equals(intent.getAction())) {
			AppContainer.getInstance().getDownloadManager().pauseDownload(id);
		} else if ("com.zenledor.android.download.CANCEL".equals(intent.getAction())) {
			AppContainer.getInstance().getDownloadManager().removeDownload(id, true);
		}
	}
}
