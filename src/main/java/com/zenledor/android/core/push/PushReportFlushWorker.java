package com.zenledor.android.core.push;

import A1.P_2;
import A1.j_2;
import A1.w_2;
import A1.y_2;

import android.content.Context;

import androidx.annotation.NonNull;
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
        y_2 request = new y_2.a_2(PushReportFlushWorker.class)
                .l(60L, TimeUnit.SECONDS)
                .j(new A1.d_2.a_2()
                        .b(w_2.CONNECTED)
                        .a())
                .b();
        P_2.g(context.getApplicationContext()).e(
                "push-report-flush", j_2.KEEP, request);
    }

    @NonNull
    @Override
    public Result q() {
        AppContainer.init(a());
        AppContainer container = AppContainer.getInstance();
        PushReportTracker tracker = container.getPushReportTracker();
        // hasReports is checked before each pass, so an empty queue sends nothing. Reports still
        // pending after five passes are not sent in this run.
        for (int pass = 0; pass < 5 && tracker.hasReports(); pass++) {
            if (i()) {
                return Result.c();
            }
            // A failed send stops the loop, and no further pass is tried in this run.
            if (!tracker.sendReports(container.getPushApi())) {
                return Result.c();
            }
        }
        return Result.d();
    }
}
