/*
 * Runs the queued watch-progress push in the background through WorkManager. schedule() enqueues
 * one unique job that waits for a network connection, and doWork() gets the syncer from the app
 * container and maps its result to WorkManager's success or retry.
 */
package com.zenledor.android.data.watch;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import container.AppContainer;

import java.util.concurrent.TimeUnit;

public final class WatchSyncWorker extends Worker {

    public WatchSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Enqueues the unique watch sync, kept if already queued. Needs a network, exponential backoff. */
    public static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(WatchSyncWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
        // KEEP leaves an already queued or running "watch-sync" job in place, so repeated calls do
        // not stack up duplicate work.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "watch-sync", ExistingWorkPolicy.KEEP, work);
    }

    @NonNull
    @Override
    public Result doWork() {
        WatchSyncer.SyncResult result = AppContainer.getInstance().getWatchSyncer().runSync();
        // A RETRY result makes WorkManager rerun the job with exponential backoff starting at 30
        // seconds; DONE ends it.
        return result == WatchSyncer.SyncResult.DONE ? Result.success() : Result.retry();
    }
}
