package com.zenledor.android.core.analytics;

import A1.P_2;

import android.content.Context;

import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import container.AppContainer;

/**
 * Runs the analytics session-close check some time after the app went to the background.
 */
public final class SessionCloseWorker extends Worker {

    static void scheduleSessionClose(Context context) {
        // One-time request delayed by 31 minutes, replacing any pending one.
        A1.y_2 request = new A1.y_2.a_2(SessionCloseWorker.class)
                .l(31L, TimeUnit.MINUTES)
                .b();

        // REPLACE under a fixed unique name restarts the 31-minute wait on every backgrounding.
        // The check therefore runs just past the 30-minute session expiry, counted from the most
        // recent background.
        P_2.g(context)
                .e("analytics-session-close", A1.j_2.REPLACE, request);
    }

    public SessionCloseWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        try {
            AnalyticsTracker analytics = AppContainer.getInstance().getAnalyticsTracker();
            analytics.scheduleUploadIfNeeded();
        } catch (RuntimeException ignored) {
        }
        // The result is success even after a failure, so WorkManager does not retry this work; the
        // next backgrounding schedules it again.
        return Result.success();
    }
}
