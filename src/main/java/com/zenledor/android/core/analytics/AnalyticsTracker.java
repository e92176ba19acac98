/*
 * Wires up and drives analytics for the process. create builds an event recorder, an upload
 * manager and one low-priority "analytics" scheduler thread, which is also the recorder's
 * executor, so queued event writes and scheduled uploads run one at a time. start must run before
 * screen tracking and session-expiry uploads do anything, because it installs the crash handler,
 * screen tracker and lifecycle observer. resume and stop flip the foreground flag and start or
 * cancel a 60-second upload tick. The recorder's queue-size callback and the network callbacks
 * trigger extra upload attempts.
 */
package com.zenledor.android.core.analytics;

import analytics.events.AnalyticsEventBuilder;
import app.integrity.InstallStore;
import app.session.SessionManager;
import app.settings2.PreferenceStore;
import javax.inject.Provider;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class AnalyticsTracker implements NetworkEventInterceptor.NetworkListener, EventRecorder.ThresholdListener {

    /**
     * Supplies the device id, account id and both clocks to the recorder and the crash reporter.
     */
    static final class SystemEventContext implements EventRecorder.EventContext {
        private final SessionManager accountStore;
        private final InstallStore deviceIdSource;

        SystemEventContext(SessionManager accountStore, InstallStore deviceIdSource) {
            this.accountStore = accountStore;
            this.deviceIdSource = deviceIdSource;
        }

        @Override
        public String getDeviceId() {
            String id = deviceIdSource.getInstallId();
            return id == null ? "" : id;
        }

        @Override
        public Long getAccountId() {
            // The account id is null when logged out, or when the trimmed user id is not a number.
            if (!accountStore.isLoggedIn()) {
                return null;
            }
            try {
                return Long.parseLong(accountStore.getUserId().trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        @Override
        public long getWallClockMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public long getElapsedMillis() {
            return SystemClock.elapsedRealtime();
        }
    }

    private final EventRecorder recorder;
    private final UploadManager uploadManager;
    private final ScheduledExecutorService scheduler;
    private final Context context;
    private volatile ActivityScreenTracker screenTracker;
    private volatile SessionLifecycleObserver lifecycleObserver;
    /**
     * Elapsed-realtime moment at which this tracker was built; start passes it to the lifecycle
     * observer.
     */
    private final long startedAtMillis = SystemClock.elapsedRealtime();
    private volatile boolean inForeground;
    /**
     * Handle of the repeating upload tick. resume and stop guard it with synchronized(this), so at
     * most one tick is scheduled at a time.
     */
    private ScheduledFuture flushTask;

    AnalyticsTracker(Context context, EventRecorder recorder, UploadManager uploadManager,
                     ScheduledExecutorService scheduler) {
        this.context = context;
        this.recorder = recorder;
        this.uploadManager = uploadManager;
        this.scheduler = scheduler;
        recorder.setThresholdListener(this);
    }

    public static AnalyticsTracker create(Context context, PreferenceStore prefs,
                                          SessionManager accountStore,
                                          InstallStore deviceIdSource,
                                          Provider httpClientFactory) {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(AnalyticsTracker::newThread);
        Context appContext = context.getApplicationContext();
        EventStore eventStore = new DatabaseEventStore(AnalyticsDatabase.getInstance(appContext), 5000);
        // The recorder queues its writes on this same scheduler, so event writes and scheduled
        // uploads run in order on one thread.
        EventRecorder recorder = new EventRecorder(eventStore, prefs, new SystemEventContext(accountStore, deviceIdSource), scheduler);
        AnalyticsUploader uploader = new AnalyticsUploader(httpClientFactory);
        return new AnalyticsTracker(appContext, recorder, new UploadManager(recorder, uploader), scheduler);
    }

    /**
     * Replays the previous run's crash record and unfinished play as events with their original
     * times. Passing -1 as the content type makes the recorder stamp the current session number. A
     * non-empty stored session id replaces a freshly computed boot id.
     */
    private void reportPreviousCrash(File filesDir) {
        CrashReporter.CrashRecord crash = CrashReporter.loadCrash(filesDir);
        if (crash != null) {
            recorder.dispatchEvent(
                    AnalyticsEventBuilder.create("app_crash")
                            .putParam("where", crash.where)
                            .putParam("type", crash.type),
                    crash.timestamp, crash.elapsed, recorder.getClock().getAccountId(), -1,
                    crash.extra.isEmpty() ? null : crash.extra);
        }
        PendingPlayStore.PendingPlay unfinished = new PendingPlayStore(filesDir).read();
        if (unfinished != null) {
            recorder.dispatchEvent(unfinished.event,
                    unfinished.utcMs, unfinished.boottimeMs, recorder.getClock().getAccountId(), -1,
                    unfinished.sessionId.isEmpty() ? null : unfinished.sessionId);
        }
    }

    private static Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "analytics");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }

    public void trackScreen(String name) {
        ActivityScreenTracker tracker = screenTracker;
        if (tracker != null) {
            tracker.trackScreen(name);
        }
    }

    public void start(Application application) {
        File filesDir = application.getFilesDir();
        // The breadcrumb supplier is the recorder's current session id. loadCrash later returns
        // it, and it becomes the crash event's session id.
        CrashReporter.install(filesDir, recorder.getClock(), recorder::currentSessionId);
        screenTracker = new ActivityScreenTracker(recorder);
        application.registerActivityLifecycleCallbacks(screenTracker);
        lifecycleObserver = new SessionLifecycleObserver(application, this, screenTracker, startedAtMillis);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
        // Crash replay runs on the analytics thread after the new handler is installed, so reading
        // and deleting the old file does not block start.
        scheduler.execute(() -> reportPreviousCrash(filesDir));
    }

    public void stop() {
        // The foreground flag is cleared before the tick is cancelled. cancel(false) lets a
        // running tick finish, and the final flush is queued behind any pending scheduler work.
        inForeground = false;
        synchronized (this) {
            Future task = flushTask;
            if (task != null) {
                task.cancel(false);
                flushTask = null;
            }
        }
        scheduler.execute(this::flushUploadsOnStop);
    }

    public void resume() {
        inForeground = true;
        synchronized (this) {
            if (flushTask == null) {
                // The first repeating tick comes 60 s after resume, so an immediate tick is queued
                // as well.
                flushTask = scheduler.scheduleWithFixedDelay(
                        this::onPeriodicTick, 60_000L, 60_000L, TimeUnit.MILLISECONDS);
            }
        }
        scheduler.execute(this::onPeriodicTick);
    }

    public void track(AnalyticsEventBuilder event) {
        recorder.recordEvent(event);
    }

    void scheduleUploadIfNeeded() {
        SessionLifecycleObserver observer = lifecycleObserver;
        // Uploads are flushed only when the observer reports that it has just ended an expired
        // session.
        if (observer != null && observer.endExpiredSessionIfAny()) {
            scheduler.execute(this::flushUploads);
        }
    }

    private void onPeriodicTick() {
        try {
            SessionLifecycleObserver observer = lifecycleObserver;
            if (inForeground && observer != null) {
                observer.saveSeenState();
            }
            // Runtime failures are swallowed here. A scheduleWithFixedDelay task that throws stops
            // all of its later runs.
            uploadManager.tryUpload(inForeground, false, false);
        } catch (RuntimeException ignored) {
        }
    }

    private void flushUploads() {
        uploadManager.tryUpload(false, true, false);
        // Events still queued after the attempt are handed to UploadWorker, delayed by the upload
        // manager's current retry delay.
        if (uploadManager.hasPendingEvents()) {
            long delay = uploadManager.getRetryDelay();
            UploadWorker.scheduleUpload(context, delay);
        }
    }

    private void flushUploadsOnStop() {
        uploadManager.tryUpload(false, true, false);
        if (uploadManager.hasPendingEvents()) {
            long delay = uploadManager.getRetryDelay();
            UploadWorker.scheduleUpload(context, delay);
        }
    }

    private void refreshUploadPolicy() {
        uploadManager.tryUpload(inForeground, false, true);
    }

    @Override
    public void onApiError(String path, String code) {
        int reason = 0;
        try {
            // Numeric codes become the event value, so "404" gives 404 and anything else gives 0.
            // The raw code is kept as a param.
            reason = Integer.parseInt(code);
        } catch (NumberFormatException ignored) {
        }
        recorder.recordEvent(AnalyticsEventBuilder.create("api_error")
                .setValue(reason)
                .putParam("path", path)
                .putParam("code", code));
    }

    @Override
    public void onSuccess() {
        scheduler.execute(this::refreshUploadPolicy);
    }

    @Override
    public void onQueueSizeChanged(int queueSize) {
        // When the tracker is built by create, this runs on the scheduler thread from the
        // recorder's enqueue step, so the tick runs inline. Once 100 events are queued, every
        // further event triggers an upload attempt until the queue shrinks below 100.
        if (queueSize >= 100) {
            onPeriodicTick();
        }
    }

    public EventRecorder getRecorder() {
        return recorder;
    }

    boolean isUploadBackingOff() {
        // Any positive retry delay counts as backing off.
        return uploadManager.getRetryDelay() > 0;
    }

    RetryPolicy.Decision uploadIfReady() {
        return uploadManager.uploadIfReady();
    }
}
