/*
 * Posts pushes from every delivery path. show runs the channel and decision gates, loads artwork
 * for promoted categories, builds the notification through NotificationFactory, posts it under the
 * tag push and then refreshes a group summary for the category. PushDecider marks a push shown as
 * part of allowing it, so the post step must undo that mark when it fails. Summaries and stale
 * clearing find push notifications by tag and group key, so they rely on NotificationFactory using
 * the category key as the group. Artwork waits on image futures; on the main thread startImageLoad
 * returns null and the push is posted without artwork.
 */
package com.zenledor.android.core.push;

import push.PushCategory;
import push.PushIds;
import push.PushMessage;
import push.PushSettings;
import push.ShownPushStore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.zenledor.android.R;

import app.util.TextFormatter;

import com.bumptech.glide.request.FutureTarget;

import java.util.concurrent.TimeUnit;

import container.AppContainer;

/**
 * Decides whether a push may be displayed and posts it together with its group summary. A push
 * that fails to post is unmarked as shown so it can be tried again.
 */
public abstract class PushNotifier {

    /** Records which delivery path produced the presentation attempt. */
    public enum PushSource {
        FCM,
        POLL,
        LOCAL
    }

    /**
     * Returns true when notifications are disabled for the app or the category's channel is
     * turned off. A missing channel is created first.
     */
    private static boolean isChannelBlocked(Context context, NotificationManagerCompat manager,
                                            PushCategory category) {
        // The app-wide switch is checked first and blocks every category on any Android version.
        if (!manager.areNotificationsEnabled()) {
            return true;
        }

        // Channels exist only from Android O; earlier versions are blocked only by the app-wide
        // switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(category.toPreferenceKey());
            // A missing channel triggers creation of all channels, followed by a single re-read.
            if (channel == null) {
                NotificationChannels.createChannels(context);
                channel = manager.getNotificationChannel(category.toPreferenceKey());
            }
            // If the channel still does not exist, the push is not treated as blocked; only an
            // importance of NONE blocks it.
            return channel != null
                    && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
        }
        return false;
    }

    /**
     * Returns null when the package has no launcher activity, which leaves the summary without a
     * content intent.
     */
    private static PendingIntent launchIntent(Context context, int requestCode) {
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return null;
        }
        return PendingIntent.getActivity(context, requestCode, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void updateGroupSummary(Context context, NotificationManagerCompat manager,
                                           PushCategory category, int currentId) {
        // Below Android N no summary is posted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }

        // The summary id is fixed per category and is skipped in the count, so the summary never
        // counts itself.
        int summaryId = PushIds.categoryNotificationId(category);
        int visibleChildren = 0;
        boolean currentAlreadyVisible = false;
        try {
            // Counts active push notifications in this category's group. For example, two other
            // children visible and the current one not yet listed gives 3, so the summary reads 3.
            // A lone child gives 1, and no summary is posted.
            for (StatusBarNotification active : notificationManager.getActiveNotifications()) {
                if (!PushIds.isPushSource(active.getTag()) || active.getId() == summaryId) {
                    continue;
                }
                if (!category.getKey().equals(active.getNotification().getGroup())) {
                    continue;
                }
                visibleChildren++;
                if (active.getId() == currentId) {
                    currentAlreadyVisible = true;
                }
            }
            // The notification just posted may not be listed yet, so it is counted even when it is
            // absent.
            if (!currentAlreadyVisible) {
                visibleChildren++;
            }
            if (visibleChildren < 2) {
                return;
            }
        } catch (RuntimeException error) {
            // If listing fails, no summary is posted, rather than one with a wrong count.
            return;
        }

        // GROUP_ALERT_CHILDREN keeps the summary silent so that only the children alert. The
        // launch intent uses the summary id as its request code.
        Notification summary = new NotificationCompat.Builder(context, category.toPreferenceKey())
                .setSmallIcon(R.drawable.ic_stat_push)
                .setColor(ContextCompat.getColor(context, R.color.surface))
                .setContentTitle(context.getString(category.getTitleRes()))
                .setContentText(context.getString(R.string.push_group_count, TextFormatter.formatCount(visibleChildren)))
                .setNumber(visibleChildren)
                .setGroup(category.getKey())
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
                .setContentIntent(launchIntent(context, summaryId))
                .build();
        try {
            manager.notify("push", summaryId, summary);
        } catch (SecurityException permissionRevoked) {
            // The summary is best-effort.
        }
    }

    /**
     * Cancels the visible push notifications whose category is critical.
     */
    public static void clearStaleNotifications(Context context) {
        // Listing active notifications through NotificationManager needs Android M, so older
        // versions clear nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        NotificationManager manager = context.getApplicationContext()
                .getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        try {
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                Notification notification = active.getNotification();
                // The group holds the category key set by NotificationFactory, so the category is
                // recovered from it.
                String category = notification.getGroup();
                if (!PushIds.isPushSource(active.getTag()) || category == null) {
                    continue;
                }
                if (PushCategory.fromKey(category).isCritical()) {
                    // Cancels with the same push tag used for posting; notifications in
                    // non-critical categories stay visible.
                    manager.cancel("push", active.getId());
                }
            }
        } catch (RuntimeException listingFailure) {
            Log.w("PushPresenter", "account notifications not cleared", listingFailure);
        }
    }

    /**
     * Shows {@code message} if its channel is enabled and {@link PushDecider} allows it, and
     * returns whether it was shown. The push is marked shown before posting and unmarked again
     * when posting fails.
     *
     * @param source the delivery path of the message
     */
    public static boolean show(Context context, PushMessage message, PushSource source) {
        Context app = context.getApplicationContext();
        PushCategory category = message.getCategory();
        NotificationManagerCompat manager = NotificationManagerCompat.from(app);
        AppContainer container = AppContainer.getInstance();

        // A not yet shown "download added" push refreshes the downloads, even if the
        // notification itself is dropped below.
        if ("site_download_added".equals(message.getType())
                && !container.getShownPushStore().wasShown(message.getId())) {
            // A push id already marked shown, for example through FCM before the poll sees it,
            // does not trigger the refresh again.
            container.getDownloadManager().checkForUpdates(false, null);
        }

        // A blocked channel returns before PushDecider runs, so the push is not marked shown and a
        // later delivery can still show it.
        if (isChannelBlocked(app, manager, category)) {
            return false;
        }

        // Expiry is judged against the container's server clock, not System.currentTimeMillis.
        long nowMs = container.getServerClock().getMillis();
        PushSettings pushSettings = container.getPushSettings();
        ShownPushStore dedupeStore = container.getShownPushStore();
        // Only SHOW has marked the push shown, so from here on any failure to post must undo that
        // mark.
        if (PushDecider.decide(message, nowMs, pushSettings, dedupeStore) != PushDecider.Decision.SHOW) {
            return false;
        }

        Bitmap poster = null;
        Bitmap banner = null;
        if (NotificationChannels.isHighPriority(category)) {
            // Both images share one 10 second budget.
            long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(10000L);
            // Both loads start before either is awaited, so they overlap. The poster is 192x272
            // and the banner 1024x512.
            FutureTarget posterFuture = NotificationImages.startImageLoad(app,
                    message.getPosterUrl(), 192, 272);
            FutureTarget bannerFuture = NotificationImages.startImageLoad(app,
                    message.getImageUrl(), 1_024, 512);
            // The banner gets whatever budget the poster wait leaves: if the poster takes 7 s, the
            // banner waits only about 3 s. A timeout yields null, which only removes that artwork.
            poster = NotificationImages.awaitBitmap(app, posterFuture, deadlineNanos);
            banner = NotificationImages.awaitBitmap(app, bannerFuture, deadlineNanos);
        }

        // This is the same id NotificationFactory uses for its intents, so a repeat of the same
        // push id replaces the earlier notification instead of adding a new one.
        int activeNotificationId = PushIds.toNotificationId(message.getId());
        try {
            manager.notify(
                    "push",
                    activeNotificationId,
                    NotificationFactory.build(app, message, poster, banner)
            );
        } catch (RuntimeException notificationFailure) {
            // Not shown, so it must not count as shown.
            Log.w("PushPresenter", "push " + message.getId() + " not shown",
                    notificationFailure);
            dedupeStore.unmarkShown(message.getId());
            return false;
        }
        // Runs only after a successful post, so the new child can be counted in the summary.
        updateGroupSummary(app, manager, category, activeNotificationId);
        // Only pushes that were actually posted reach the report tracker whose reports
        // PushReportFlushWorker sends.
        container.getPushReportTracker().recordShown(message.getId());
        return true;
    }
}
