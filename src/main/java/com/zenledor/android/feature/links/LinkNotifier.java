package com.zenledor.android.feature.links;

import android.app.Activity;

import com.zenledor.android.R;
import com.zenledor.android.utils.ToastHelper;

import app.links.MediaItem;

/**
 * Sends one-off notifications for newly resolved links.
 */
public final class LinkNotifier {

	/**
	 * Starts at -1, so the first qualifying state shows the toast unless episodeId is also -1.
	 */
	private long lastShownId = -1;

	public void notifyIfNeeded(Activity activity, 
			LinksViewState state, MediaItem item) {
		// The toast is shown at most once per episodeId value, and only for a ready state with
		// staleFilterValues.
		if (state.state != LinksViewState.LoadState.READY
				|| state.staleFilterValues.isEmpty()
				|| lastShownId == item.episodeId) {
			return;
		}

		lastShownId = item.episodeId;
		new ToastHelper(activity).showError(activity.getString(
				R.string.new_links_available));
	}
}
