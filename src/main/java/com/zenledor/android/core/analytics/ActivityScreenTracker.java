package com.zenledor.android.core.analytics;

import analytics.events.AnalyticsEventBuilder;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Tracks {@code screen_view} events for every activity using one activity lifecycle callback:
 * maps the activity's <em>simple class name</em> to a screen name via
 * {@link ScreenNames#screenForActivity(String)} (activities not in the table have no screen),
 * and reports the previous screen on each {@code screen_view}.
 *
 * <p>It also records when the first activity was created and how the app was launched, for the
 * session observer's {@code app_open} event.
 */
public final class ActivityScreenTracker implements Application.ActivityLifecycleCallbacks {

    /** Start/end timing for the current screen. */
    private final ContentTracker contentTracker;

    /** True once the first launched activity has recorded its source. */
    private volatile boolean hasLaunched;
    /** Launch-source label of the first activity (see {@link #classifyIntent}). */
    private volatile String launchSource = "launcher";
    /** {@link SystemClock#elapsedRealtime()} when the app's first activity was created; {@code -1} until then. Anchors the app_open launch-delay measure. */
    private volatile long appStartElapsedMs = -1L;

    /** The embedded screen tracker. */
    ContentTracker getContentTracker() { return contentTracker; }

    /** {@code SystemClock.elapsedRealtime()} when the first activity was created, or {@code -1} before then (app_open launch-delay anchor). */
    long getAppStartElapsedMs() { return appStartElapsedMs; }

    /**
     * Classifies the launch source from an intent: {@code "link"} for an intent with a URI,
     * {@code "push"} for an intent carrying a push extra
     * ({@code vType}/{@code open}/{@code google.message_id}), else {@code "launcher"}.
     */
    static String classifyIntent(Intent intent) {
        if (intent == null) return "launcher";
        // An intent with a data URI counts as "link" even when it also carries push extras,
        // because the URI is checked first.
        if (intent.getData() != null) return "link";
        // A push tap arrives without a URI but with the notification's data as extras.
        Bundle extras = intent.getExtras();
        // Any one of the three keys is enough to count as "push"; their values are never read.
        if (extras != null && (extras.containsKey("vType") || extras.containsKey("open")
                || extras.containsKey("google.message_id"))) {
            return "push";
        }
        return "launcher";
    }

    /** Opens an explicitly tracked screen. */
    public void trackScreen(String screenName) {
        contentTracker.startCanonical(screenName, SystemClock.elapsedRealtime());
    }

    /** Resets the screen tracker's state. */
    void flushEvents() {
        contentTracker.reset();
    }

    /**
     * Reads and clears the app-open launch source in one step (consume-once) — called by the session
     * observer when it fires {@code app_open}. Falls back to {@code "launcher"} thereafter.
     */
    String takeLaunchSource() {
        // Only the first caller after a launch gets a non-launcher source. Later calls get
        // "launcher" until another fresh activity sets a source.
        String source = launchSource;
        launchSource = "launcher";
        return source;
    }

    /**
     * @param eventRecorder recorder that receives the screen name and the {@code screen_view} events
     */
    ActivityScreenTracker(EventRecorder eventRecorder) {
        // onStarted only updates the recorder's screen name. A screen_view is recorded only from
        // onEnded, that is, when a screen is left.
        contentTracker = new ContentTracker(new ContentTracker.ContentListener() {
            @Override
            public void onStarted(String screenName) {
                eventRecorder.setScreenName(screenName);
            }

            @Override
            public void onEnded(String screenName, String nextScreen, long durationMs) {
                eventRecorder.recordEvent(AnalyticsEventBuilder.create("screen_view")
                        .setSource(screenName).setValue(durationMs).putParam("from", nextScreen));
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The first activity created anchors the launch-delay measure.
        if (appStartElapsedMs < 0) {
            appStartElapsedMs = SystemClock.elapsedRealtime();
        }
        // Only when the activity is created without saved state.
        if (savedInstanceState == null) {
            // An activity recreated from saved state is a restore, not a launch, so it changes
            // neither the source nor hasLaunched.
            String source = classifyIntent(activity.getIntent());
            // A later launcher-classified activity does not overwrite a source already captured.
            if (!hasLaunched || !"launcher".equals(source)) {
                launchSource = source;
            }
            // The flag is set after the check, so the first fresh activity always records its
            // source, even "launcher". For example: link, then launcher, keeps "link"; a later
            // push overwrites it with "push".
            hasLaunched = true;
        }
    }

    @Override public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // The lookup uses the simple class name, so activities with the same simple name in
        // different packages map to the same screen.
        String screenName = ScreenNames.screenForActivity(activity.getClass().getSimpleName());
        // elapsedRealtime is not moved by wall-clock changes and keeps counting through deep
        // sleep, so screen durations stay consistent.
        long ts = SystemClock.elapsedRealtime();
        if (screenName == null) {
            // An activity without a screen.
            contentTracker.restartPending(ts);
        } else {
            contentTracker.start(screenName, ts);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Keep a configuration-change end/restart from splitting duration.
        if (activity.isChangingConfigurations()) {
            return;
        }
        // Pause uses the same name lookup as resume, so each start call is paired with an end call
        // for the same screen.
        String screenName = ScreenNames.screenForActivity(activity.getClass().getSimpleName());
        long ts = SystemClock.elapsedRealtime();
        if (screenName == null) {
            // An activity without a screen.
            contentTracker.endPending(ts);
        } else {
            contentTracker.end(screenName, ts);
        }
    }

    @Override public void onActivityStopped(Activity activity) {}

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override public void onActivityDestroyed(Activity activity) {}
}
