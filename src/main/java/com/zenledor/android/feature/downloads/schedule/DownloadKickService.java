package com.zenledor.android.feature.downloads.schedule;

import entitlements.Entitlements;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import app.api.DownloadManager;

import com.zenledor.android.feature.downloads.DownloadNotifier;

import java.util.List;

import container.AppContainer;

/** Brief foreground "starting your downloads" nudge fired when a scheduled window opens. */
public final class DownloadKickService extends Service {

    private static final int NOTIFICATION_ID = 1488;
    /**
     * Deadline for rechecking queued ids, counted from just before the queue fetch.
     */
    private static final int NUDGE_WINDOW_MS = 60_000;
    private static final int RESUME_RETRY_MS = 1_000;

    /**
     * Main-looper handler, so every recheck runs on the main thread and onDestroy can drop pending
     * ones.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppContainer.init(this);
        // Stop at once when the downloads feature is not allowed.
        if (!AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.DOWNLOADS)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        DownloadNotifier notifier = new DownloadNotifier(this);
        Notification notification = notifier.buildInitialNotification();
        try {
            // Android 10 and later take the foreground service type as an extra argument.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException ignored) {
            // The foreground service could not be started: refresh the queue and stop.
            AppContainer.init(this);
            AppContainer.getInstance().getDownloadManager().refreshQueue();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Post the start notice here, since the receiver returns early once it has started this service.
        AppContainer.init(this);
        // Uptime clock, so wall-clock changes do not move the deadline; started at uptime 5,000 ms
        // it ends at 65,000 ms.
        long deadlineMs = SystemClock.uptimeMillis() + NUDGE_WINDOW_MS;
        AppContainer.getInstance().getDownloadManager()
                .fetchQueue(items -> onDownloadsListed(deadlineMs, items));
        // Not sticky: a killed service is not restarted.
        return START_NOT_STICKY;
    }

    private void onDownloadsListed(long deadlineMs, List<?> items) {
        ScheduleStartNotifier.notifyStart(this, items == null ? 0 : items.size());
        // The recheck loop is posted to the handler whatever thread invokes the fetch callback.
        handler.post(() -> resumeKick(items, deadlineMs));
    }

    private void resumeKick(List<?> items, long deadlineMs) {
        kickDownloads(items, deadlineMs);
    }

    /**
     * Keeps the service in the foreground until every fetched id is either deleted or observed,
     * rechecking every second until the deadline passes; then stops.
     */
    private void kickDownloads(List<?> tasks, long deadlineMs) {
        DownloadManager manager = AppContainer.getInstance().getDownloadManager();
        for (Object raw : tasks) {
            // Each queued item must be a Long id, or the cast throws.
            Long id = (Long) raw;
            if (manager.getDeletedIds().contains(id) || manager.getObservedIds().contains(id)) continue;
            // Only the first pending id matters: before the deadline one recheck is scheduled a
            // second later; after it the loop breaks and the service stops with ids still pending.
            if (SystemClock.uptimeMillis() < deadlineMs) {
                handler.postDelayed(() -> retryKick(tasks, deadlineMs), RESUME_RETRY_MS);
                return;
            }
            break;
        }
        // Reached for an empty list, when every id is deleted or observed, or once the deadline
        // has passed.
        stopKicking();
    }

    private void retryKick(List<?> tasks, long deadlineMs) {
        kickDownloads(tasks, deadlineMs);
    }

    private void stopKicking() {
        // STOP_FOREGROUND_REMOVE exists from API 24; before that, true also removes the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Drops pending rechecks so none run after the service is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
