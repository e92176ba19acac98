package com.zenledor.android.feature.downloads.schedule;

import entitlements.Entitlements;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.List;

import container.AppContainer;

import app.api.DownloadManager;

/**
 * Receives the scheduled download alarms. On a window-open action (Android 12+) it starts
 * {@link DownloadKickService}; otherwise it fetches the download queue and posts a
 * "downloads started" notice when the queue is not empty.
 */
public final class DownloadAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing runs while the downloads feature is not allowed.
        AppContainer.init(context);
        if (!AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.DOWNLOADS)) return;
        String action = intent == null ? null : intent.getAction();
        if ("com.zenledor.android.download.WINDOW_OPEN".equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // Returning here skips the notice in this receiver; the service posts it instead.
                ContextCompat.startForegroundService(context, new Intent(context, DownloadKickService.class));
                return;
            } catch (RuntimeException ignored) {
                // Fall through and post the notice from here.
            }
        }
        // Any other action, or the service could not be started: post the notice only.
        PendingResult pending = goAsync();
        DownloadManager queue = AppContainer.getInstance().getDownloadManager();
        // The queue is fetched asynchronously, so the pending result from goAsync keeps the
        // broadcast alive until showNoticeAndFinish ends it.
        queue.fetchQueue(items -> showNoticeAndFinish(context, pending, items));
    }

    /** Shows the "downloads started" notice (if anything is queued) and ends the broadcast. */
    private static void showNoticeAndFinish(Context context, PendingResult pending, List<?> items) {
        try {
            // A null list counts as zero, which posts nothing.
            ScheduleStartNotifier.notifyStart(context, items == null ? 0 : items.size());
        } finally {
            // finish runs in finally so the broadcast is released even if the notice throws.
            pending.finish();
        }
    }
}
