/*
 * Keeps WorkManager jobs in step with the stored downloads. reconcile reads every download from
 * the DAO, turns each into a DownloadScheduler candidate and applies the returned plan. Parts to
 * stop or hold for the window go back to QUEUED and lose their work, parts still running get their
 * work re-enqueued, and parts to start become RUNNING with fresh work. Each download has one
 * unique work name, so enqueueing and cancelling address the same job. Afterwards it reports
 * whether any windowed download is active and, at most once per stored day, hands some unfinished
 * parts to the requeue handler.
 */
package com.zenledor.android.feature.downloads;

import app.settings2.DownloadSettings;
import app.download2.DownloadDao;
import app.download2.DownloadEntity;
import schedule.TimeWindow;

import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class DownloadController {
    public DownloadController(WorkManager workScheduler, DownloadDao database, DownloadSettings preferences, NetworkCondition blockCheck, ChangeListener changeListener, RequeueHandler requeueHandler) {
        this.workScheduler = workScheduler;
        this.database = database;
        this.preferences = preferences;
        this.blockCheck = blockCheck;
        this.changeListener = changeListener;
        this.requeueHandler = requeueHandler;
    }

    /**
     * A non-zero scheduled marks a windowed download.
     */
    public static boolean isWaitingWindow(DownloadEntity p, DownloadState status) {
        return p.scheduled != 0 && status.isActive();
    }

    /**
     * A status string that is not a DownloadState name is treated as FAILED.
     */
    public static DownloadState statusOf(DownloadEntity p) {
        try {
            return DownloadState.valueOf(p.status);
        } catch (IllegalArgumentException e) {
            return DownloadState.FAILED;
        }
    }

    /**
     * Cancels by the unique name from workName, so it reaches the job that enqueueWork created for
     * the same id.
     */
    public void cancelWork(long podcastId) {
        workScheduler.cancelUniqueWork(workName(podcastId));
    }

    /**
     * replace sets the policy for downloads that stay RUNNING: true restarts their work with
     * REPLACE, false leaves an existing job in place with KEEP. Returns the ids the plan started.
     */
    public List reconcile(boolean replace) {
        List podcasts = database.getAll();
        List candidates = new ArrayList(podcasts.size());
        Set runningIds = new HashSet();
        boolean active = false;
        for (DownloadEntity p : (List<DownloadEntity>) podcasts) {
            DownloadState status = statusOf(p);
            // The windowed flag uses the same non-zero scheduled test as isWaitingWindow.
            candidates.add(new DownloadScheduler.DownloadCandidate(p.id, status, p.createdAt, p.scheduled != 0));
            if (status == DownloadState.RUNNING) {
                runningIds.add(p.id);
            }
            // active becomes true when any windowed download has an active status; it is reported
            // to changeListener only after the plan has been applied.
            if (p.scheduled != 0 && status.isActive()) {
                active = true;
            }
        }
        boolean inWindow = new TimeWindow(preferences.getDownloadWindowStart(), preferences.getDownloadWindowEnd()).contains(Calendar.getInstance());
        // With concurrency 2 and three unwindowed RUNNING parts created at 1, 2 and 3, the plan
        // stops the one created at 3 and starts none; a stored concurrency of 0 or less still
        // allows one, while a blocked network allows none.
        DownloadScheduler.SchedulePlan plan = DownloadScheduler.plan(candidates, preferences.getDownloadConcurrency(), blockCheck.isBlocked(), inWindow);
        long now = System.currentTimeMillis();
        // Stopped and held-back ids are removed from runningIds before the re-enqueue loop, so no
        // job is enqueued again for a part that was just set back to QUEUED.
        for (Long id : (List<Long>) plan.toStop) {
            long stopId = id;
            database.updateStatus(stopId, DownloadState.QUEUED.name(), 0, now);
            cancelWork(stopId);
            runningIds.remove(id);
        }
        for (Long id : (List<Long>) plan.toCancel) {
            long cancelId = id;
            database.updateStatus(cancelId, DownloadState.QUEUED.name(), 0, now);
            cancelWork(cancelId);
            runningIds.remove(id);
        }
        for (Long id : (Set<Long>) runningIds) {
            enqueueWork(id, replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP);
        }
        // Started ids are never in runningIds, since the plan takes them from QUEUED parts, and
        // they always use REPLACE so any leftover job with the same name is replaced.
        for (Long id : (List<Long>) plan.toStart) {
            long startId = id;
            database.updateStatus(startId, DownloadState.RUNNING.name(), 0, now);
            enqueueWork(startId, ExistingWorkPolicy.REPLACE);
        }
        changeListener.onChanged(active);
        maybeRequeue(podcasts, now);
        return plan.toStart;
    }

    /**
     * Each id maps to a single unique work name; id 42 gives download-42.
     */
    private static String workName(long podcastId) {
        return "download-" + podcastId;
    }

    private void enqueueWork(long podcastId, ExistingWorkPolicy policy) {
        // A Wi-Fi-only setting requires an unmetered network, otherwise any connected network
        // suffices; the setting is read at enqueue time, so a change applies only to work enqueued
        // afterwards.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(preferences.isDownloadWifiOnly() ? NetworkType.UNMETERED : NetworkType.CONNECTED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DownloadWorker.class).setConstraints(constraints).setInputData(new Data.Builder().putLong("download_id", podcastId).build()).setBackoffCriteria(BackoffPolicy.LINEAR, 20L, TimeUnit.SECONDS).addTag("zenledor-download").build();
        workScheduler.enqueueUniqueWork(workName(podcastId), policy, request);
    }

    /** Once per day on Android 10+, hands unfinished downloads without a folder to the requeue handler. */
    private void maybeRequeue(List podcasts, long now) {
        // Days since the epoch in UTC, so now of 172800000 ms gives day 2. The stored day is
        // written only inside the branch, so below Android 10 it is never updated.
        int today = (int) (now / 86400000L);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && preferences.getPendingKeepaliveDay() != today) {
            for (DownloadEntity p : (List<DownloadEntity>) podcasts) {
                // Only unfinished parts with no folder, a contentUri and a positive downloadedBytes
                // qualify.
                if (statusOf(p) != DownloadState.DONE && p.folderUri.isEmpty() && !p.contentUri.isEmpty() && p.downloadedBytes > 0L) {
                    requeueHandler.onRequeue(p);
                }
            }
            // Writing today after the loop makes later reconcile calls on the same day skip the
            // scan.
            preferences.setPendingKeepaliveDay(today);
        }
    }

    private final DownloadDao database;

    private final WorkManager workScheduler;

    private final DownloadSettings preferences;

    private final NetworkCondition blockCheck;

    private final ChangeListener changeListener;

    private final RequeueHandler requeueHandler;

    public interface NetworkCondition {
        boolean isBlocked();
    }

    public interface ChangeListener {
        void onChanged(boolean active);
    }

    public interface RequeueHandler {
        void onRequeue(DownloadEntity p);
    }
}
