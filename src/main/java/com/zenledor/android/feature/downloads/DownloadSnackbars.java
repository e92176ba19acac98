/*
 * Shows download-related Snackbars on an activity's content view. Each public method first looks
 * up android.R.id.content and returns without showing anything when that view is absent or the
 * DOWNLOADS entitlement is off. It then picks a message from the stored download window or from
 * the counts it is given. Action buttons either pass the title id to the download manager or start
 * DownloadsActivity through its createIntent. All state is read from AppContainer's singletons, so
 * nothing is kept between calls.
 */
package com.zenledor.android.feature.downloads;

import com.zenledor.android.R;
import entitlements.Entitlements;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import app.util.TextFormatter;
import container.AppContainer;
import schedule.TimeWindow;
import schedule.WaitFormatter;

import java.util.Calendar;

/**
 * Shared download-related Snackbars.
 * Each helper returns silently if the content view is missing or downloads
 * are disabled.
 */
public abstract class DownloadSnackbars {

    /**
     * True when the entitlements from AppContainer do not enable DOWNLOADS; callers query it only
     * after the view lookup succeeds, because their null check short-circuits.
     */
    private static boolean isDownloadsDisabled() {
        return !AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.DOWNLOADS);
    }

    /**
     * Runs from the scheduled-notice action in showExpiryNotice and calls updateFlag on the
     * download manager with false for this title.
     */
    private static void renewDownload(long titleId, View view) {
        AppContainer.getInstance().getDownloadManager().updateFlag(titleId, false);
    }

    /**
     * Makes the same updateFlag(titleId, false) call as renewDownload and serves as the action in
     * showSoonExpiry.
     */
    private static void retainDownload(long titleId, View view) {
        AppContainer.getInstance().getDownloadManager().updateFlag(titleId, false);
    }

    /**
     * Runs from the action in showDownloadStatus's cancelCredits branch and asks the download
     * manager to start this title by id.
     */
    private static void deleteDownload(long titleId, View view) {
        AppContainer.getInstance().getDownloadManager().startById(titleId);
    }

    /**
     * Opens the downloads screen from showDownloadStatus's view action.
     */
    private static void openDownloads(Activity activity, View view) {
        activity.startActivity(DownloadsActivity.createIntent(activity));
    }

    /**
     * Builds the same intent as openDownloads and serves as the action in showDownloadCount.
     */
    private static void openDownloadsScreen(Activity activity, View view) {
        activity.startActivity(DownloadsActivity.createIntent(activity));
    }

    public static void showExpiryNotice(Activity activity, long titleId) {
        var view = activity.findViewById(android.R.id.content);
        if (view == null || isDownloadsDisabled()) {
            return;
        }
        var settings = AppContainer.getInstance().getDownloadManager().getSettingsStore();
        // The window is rebuilt from the stored start and end on every call, so a settings change
        // applies to the next notice.
        var browseViewModel = new TimeWindow(
                settings.getDownloadWindowStart(), settings.getDownloadWindowEnd());
        // Inside the window the title is only reported as queued; outside it, the wait until the
        // window opens is shown along with a run-now action.
        var downloading = browseViewModel.contains(Calendar.getInstance());
        Snackbar snackbar;
        if (downloading) {
            snackbar = Snackbar.make(view, R.string.downloads_snack_queued, Snackbar.LENGTH_LONG);
        } else {
            var startText = WaitFormatter.format(settings.getDownloadWindowStart());
            var message = activity.getString(R.string.downloads_snack_scheduled, startText);
            snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.download_action_now,
                            targetView -> renewDownload(titleId, targetView));
        }
        snackbar.show();
    }

    public static void showSoonExpiry(Activity activity, long titleId) {
        var view = activity.findViewById(android.R.id.content);
        if (view == null || isDownloadsDisabled()) {
            return;
        }
        var startText = WaitFormatter.format(
                AppContainer.getInstance().getDownloadManager().getSettingsStore().getDownloadWindowStart());
        Snackbar.make(view, activity.getString(R.string.downloads_snack_starts_at, startText), Snackbar.LENGTH_LONG)
                .setAction(R.string.download_action_now,
                        targetView -> retainDownload(titleId, targetView))
                .show();
    }

    public static void showDownloadStatus(Activity activity, int downloadCount, int linkCount,
            boolean cancelCredits, long titleId) {
        var view = activity.findViewById(android.R.id.content);
        if (view == null || isDownloadsDisabled()) {
            return;
        }
        Snackbar snackbar;
        // Branch order matters: a zero count gives the plain added text even when cancelCredits is
        // true, so the scheduled message needs a non-zero count.
        if (downloadCount == 0) {
            snackbar = Snackbar.make(view, R.string.downloads_snack_added, Snackbar.LENGTH_LONG);
        } else if (cancelCredits) {
            var startText = WaitFormatter.format(
                    AppContainer.getInstance().getDownloadManager().getSettingsStore().getDownloadWindowStart());
            var message = activity.getString(R.string.downloads_snack_added_starts_at, TextFormatter.formatCount(downloadCount), startText);
            snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.download_action_now,
                            targetView -> deleteDownload(titleId, targetView));
        } else {
            // With downloadCount 3 and linkCount 2, the from-links text shows both formatted
            // counts; a linkCount of 0 or less falls back to the count-only text.
            var message = linkCount > 0
                    ? activity.getString(
                            R.string.downloads_snack_added_from_links, TextFormatter.formatCount(downloadCount), TextFormatter.formatCount(linkCount))
                    : activity.getString(R.string.downloads_snack_added_count, TextFormatter.formatCount(downloadCount));
            snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.download_action_view,
                            targetView -> openDownloads(activity, targetView));
        }
        snackbar.show();
    }

    public static void showDownloadCount(Activity activity, int downloadCount) {
        var view = activity.findViewById(android.R.id.content);
        if (view == null || isDownloadsDisabled()) {
            return;
        }
        // A count of zero or less shows no Snackbar at all.
        if (downloadCount > 0) {
            var message = activity.getString(R.string.downloads_snack_queued_count, TextFormatter.formatCount(downloadCount));
            Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.download_action_view,
                            targetView -> openDownloadsScreen(activity, targetView))
                    .show();
        }
    }
}
