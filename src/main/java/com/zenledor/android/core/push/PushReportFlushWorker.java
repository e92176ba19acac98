package com.zenledor.android.core.push;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import container.AppContainer;

/**
 * Sends queued push reports, at most five batches per run. A failed send asks WorkManager to
 * retry.
 */
public class PushReportFlushWorker extends Worker {

    public PushReportFlushWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Enqueues a unique flush that starts after 60 seconds and needs a network connection; a
     * flush that is already queued is kept.
     */
    public static void enqueue(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushReportFlushWorker.class)
                .setInitialDelay(60L, TimeUnit.SECONDS)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                "push-report-flush", ExistingWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppContainer.init(getApplicationContext());
        AppContainer container = AppContainer.getInstance();
        PushReportTracker tracker = container.getPushReportTracker();
        // hasReports is checked before each pass, so an empty queue sends nothing. Reports still
        // pending after five passes are not sent in this run.
        for (int pass = 0; pass < 5 && tracker.hasReports(); pass++) {
            if (isStopped()) {
                return Result.retry();
            }
            // A failed send stops the loop, and no further pass is tried in this run.
            if (!tracker.sendReports(container.getPushRepository())) {
                return Result.retry();
            }
        }
        return Result.success();
    }
}
