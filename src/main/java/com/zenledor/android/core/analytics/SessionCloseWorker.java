/*
 * Schedules and runs one delayed background job that asks the analytics tracker to upload if
 * needed some time after the app left the foreground.
 */
package com.zenledor.android.core.analytics;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import container.AppContainer;

/**
 * Runs the analytics session-close check some time after the app went to the background.
 */
public final class SessionCloseWorker extends Worker {

    /**
     * REPLACE restarts the delay on every call, so the job runs 31 minutes after the latest call,
     * one minute past SessionStore's 30-minute idle expiry.
     */
    static void scheduleSessionClose(Context context) {
        // One-time request delayed by 31 minutes, replacing any pending one.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SessionCloseWorker.class)
                .setInitialDelay(31L, TimeUnit.MINUTES)
                .build();

        WorkManager.getInstance(context)
                .enqueueUniqueWork("analytics-session-close", ExistingWorkPolicy.REPLACE, request);
    }

    public SessionCloseWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // Runtime failures are swallowed and success is returned either way, so WorkManager never
        // retries this job.
        try {
            AnalyticsTracker analytics = AppContainer.getInstance().getAnalyticsTracker();
            analytics.scheduleUploadIfNeeded();
        } catch (RuntimeException ignored) {
        }
        return Result.success();
    }
}
