package com.zenledor.android.core.analytics;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import container.AppContainer;

/**
 * WorkManager-backed retry worker that runs pending analytics uploads with connectivity constraints.
 */
public final class UploadWorker extends Worker {

    static void scheduleUpload(Context context, long delayMs) {
        // One-time request delayed by delayMs, needing a connected network, with exponential
        // backoff starting at one minute; an already pending request is kept.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setInitialDelay(Math.max(0L, delayMs), TimeUnit.MILLISECONDS)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1L, TimeUnit.MINUTES)
                .build();

        // With KEEP, a request that is already pending keeps its original delay. A shorter delay
        // requested later does not take effect until that request finishes.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "analytics-upload", ExistingWorkPolicy.KEEP, request);
    }

    public UploadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        try {
            AnalyticsTracker analytics = AppContainer.getInstance().getAnalyticsTracker();
            // While the last failed upload's backoff is still running, the worker asks for a retry,
            // which runs again under the exponential backoff that starts at one minute.
            if (analytics.isUploadBackingOff()) return Result.retry();

            RetryPolicy.Decision decision = AppContainer.getInstance().getAnalyticsTracker().uploadIfReady();
            // It also retries when the last upload decision was RETRY. A null decision or any
            // other outcome ends with success.
            if (decision != null && decision.action == RetryPolicy.Action.RETRY) {
                return Result.retry();
            }
        } catch (RuntimeException ignored) {
            // A runtime failure leads to a retry rather than the work being dropped.
            return Result.retry();
        }

        return Result.success();
    }
}
