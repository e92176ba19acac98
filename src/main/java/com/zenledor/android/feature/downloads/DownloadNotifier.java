/*
 * Builds and posts the download notifications on the downloads channel. Each download uses two
 * notification ids: one for the ongoing progress notification built by buildProgress and posted by
 * updateNotification, and one for the one-off texts from showMessage and showCompleted. Because
 * the ids differ, a message does not replace the progress bar, and cancelNotifications clears
 * both. Every notification opens the downloads screen, and a SecurityException while posting is
 * swallowed.
 */
package com.zenledor.android.feature.downloads;

import com.zenledor.android.R;
import push.ChannelInit;
import push.NotificationChannelFactory;
import entitlements.DeviceType;
import entitlements.Entitlements;
import app.download2.DownloadEntity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.Formatter;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public final class DownloadNotifier {
    private final Context context;

    /**
     * A SecurityException from notify is caught, and the notification is then dropped without any
     * report to the caller.
     */
    private void postNotification(int id, Notification n) {
        try {
            NotificationManagerCompat.from(context).notify(id, n);
        } catch (SecurityException ignored) {
        }
    }

    private NotificationCompat.Builder baseBuilder(DownloadEntity p) {
        // The notification title is title, with subtitleLine appended after a middle dot when it is non-empty.
        String title = p.subtitleLine.isEmpty() ? p.title : p.title + " \u00b7 " + p.subtitleLine;
        Intent intent = DownloadsActivity.createIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent to the downloads screen.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, "downloads").setSmallIcon(R.drawable.ic_notification_download).setColor(ContextCompat.getColor(context, R.color.accent_0019)).setContentTitle(title).setContentIntent(pi).setPriority(-1);
    }

    public void showMessage(DownloadEntity p, String text) {
        postNotification(secondaryIdFor(p.id), baseBuilder(p).setContentText(text).setAutoCancel(true).build());
    }

    private String formatSize(long bytes) {
        return Formatter.formatShortFileSize(context, bytes);
    }

    /**
     * For a non-negative id the result lies between 40000 and 1039999; id 1234567 gives 274567.
     * Ids that differ by a multiple of 1,000,000 share a notification.
     */
    public static int notificationIdFor(long storeId) {
        return 40000 + (int) (storeId % 1000000L);
    }

    public void updateNotification(long id, Notification n) {
        postNotification(notificationIdFor(id), n);
    }

    public android.app.Notification buildProgress(DownloadEntity p, long downloaded, long total, long bytesPerSec) {
        // With a known total the text reads downloaded of total, otherwise only the downloaded
        // size shows; a positive speed is appended after a middle dot.
        String status = total > 0 ? context.getString(R.string.download_progress_of, formatSize(downloaded), formatSize(total)) : formatSize(downloaded);
        if (bytesPerSec > 0) {
            status = status + " \u00b7 " + context.getString(R.string.download_speed_per_second, formatSize(bytesPerSec));
        }
        // 512 of 2048 bytes gives 25; with no positive total the bar is indeterminate and percent
        // stays 0.
        int percent = total > 0 ? (int) (downloaded * 100L / total) : 0;
        // The pause and cancel buttons carry this download's id in the pending intents built by
        // DownloadActionReceiver, under the two action strings.
        return baseBuilder(p).setContentText(status).setOngoing(true).setOnlyAlertOnce(true).setProgress(100, percent, total <= 0).addAction(0, context.getString(R.string.download_action_pause), DownloadActionReceiver.buildPendingIntent(context, "com.zenledor.android.download.PAUSE", p.id)).addAction(0, context.getString(R.string.download_action_cancel), DownloadActionReceiver.buildPendingIntent(context, "com.zenledor.android.download.CANCEL", p.id)).build();
    }

    public void showCompleted(DownloadEntity p) {
        String message = context.getString(R.string.download_subtitles_failed);
        postNotification(secondaryIdFor(p.id), baseBuilder(p).setContentText(message).setAutoCancel(true).build());
    }

    /**
     * Needs no download, so it carries a fixed starting title and no progress; it is ongoing and
     * silent.
     */
    public android.app.Notification buildInitialNotification() {
        Intent intent = DownloadsActivity.createIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, "downloads").setSmallIcon(R.drawable.ic_notification_download).setColor(ContextCompat.getColor(context, R.color.accent_0019)).setContentTitle(context.getString(R.string.download_notify_starting)).setContentIntent(pi).setOngoing(true).setSilent(true).setPriority(-1).build();
    }

    public void cancelProgress(long id) {
        NotificationManagerCompat.from(context).cancel(notificationIdFor(id));
    }

    /**
     * The channel is created only when the downloads feature is enabled for this device type and
     * on Android 8.0 or later; below that the early return skips channel setup.
     */
    public DownloadNotifier(Context context) {
        this.context = context.getApplicationContext();
        if (Entitlements.from(DeviceType.of(this.context)).isEnabled(Entitlements.Feature.DOWNLOADS)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return;
            }
            ChannelInit.ensureInitialized();
            NotificationChannel channel = NotificationChannelFactory.create("downloads", this.context.getString(R.string.downloads_channel_name), NotificationManager.IMPORTANCE_LOW);
            this.context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Offset 2,000,000 above notificationIdFor's base, so for non-negative ids the two ranges
     * never overlap: id 7 gives 40007 and 2040007.
     */
    private static int secondaryIdFor(long storeId) {
        return 2040000 + (int) (storeId % 1000000L);
    }

    public void cancelNotifications(long id) {
        NotificationManagerCompat.from(context).cancel(notificationIdFor(id));
        NotificationManagerCompat.from(context).cancel(secondaryIdFor(id));
    }
}
