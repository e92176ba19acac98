package com.zenledor.android.core.analytics;

import analytics.events.AnalyticsEventBuilder;

import app.network.NetworkTypes;
import app.settings2.PreferenceStore;
import app.util.NetworkUtil;

import android.content.Context;
import android.os.SystemClock;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Reports app open and session end around the app's foreground and background transitions.
 */
final class SessionLifecycleObserver implements DefaultLifecycleObserver {

    /** Application context for gathering system information. */
    private final Context context;
    /** Tracker notified when the app comes to the foreground or goes to the background. */
    private final AnalyticsTracker uploader;
    /** Event recorder used for session-scoped events. */
    private final EventRecorder analytics;
    /** Source of app-open entry details and screen state. */
    private final ActivityScreenTracker activityTracker;
    /**
     * {@link SystemClock#elapsedRealtime()} at process start, anchoring the cold-launch delay.
     */
    private final long processStartElapsedMs;
    /** True until the first app foreground after process start, when the cold-vs-warm flag is set. */
    private boolean firstStart = true;

    SessionLifecycleObserver(Context context, AnalyticsTracker uploader,
                             ActivityScreenTracker activityTracker, long processStartElapsedMs) {
        this.context = context;
        this.uploader = uploader;
        this.analytics = uploader.getRecorder();
        this.activityTracker = activityTracker;
        this.processStartElapsedMs = processStartElapsedMs;
    }

    /**
     * Maps an empty string to {@code null}.
     */
    private static String nullIfEmpty(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * @param appStartElapsedMs {@code SystemClock.elapsedRealtime()} when the app's first activity was
     *     created, or {@code -1} when unknown
     * @return the process→app-start launch delay in ms, or {@code -1} when unknown or outside
     *     {@code [0, 10000]}
     */
    static long launchDelay(long processStartElapsedMs, long appStartElapsedMs) {
        // -1 means the first activity's creation time is unknown.
        if (appStartElapsedMs < 0) return -1L;
        long delay = appStartElapsedMs - processStartElapsedMs;
        // Example: process started at 1,000 ms and the first activity at 1,850 ms, giving 850. A
        // negative delay or one above 10 s yields -1, which later makes app_open report
        // cold=false.
        return (delay < 0L || delay > 10000L) ? -1L : delay;
    }

    /**
     * Emits {@code session_end} from persisted start marks and seen state.
     */
    private void reportSessionEnd(int sessionNumber) {
        PreferenceStore prefs = analytics.getPrefs();
        long endElapsedMs = prefs.getLong("analytics_session_seen_el");
        long endWallMs = prefs.getLong("analytics_session_seen_wall");
        String endBootId = prefs.getString("analytics_session_seen_boot");
        // The elapsed-time difference is preferred. If it is negative, as across a reboot where
        // elapsed time restarts, the wall-clock difference is used instead.
        long durationMs = endElapsedMs - prefs.getLong("analytics_session_start_el");
        if (durationMs < 0) durationMs = endWallMs - prefs.getLong("analytics_session_start_wall");

        String firstScreen = nullIfEmpty(prefs.getString("analytics_session_first"));
        String lastScreen = nullIfEmpty(prefs.getString("analytics_session_last"));
        // The duration is clamped at 0 because the wall-clock fallback can also be negative after
        // a clock change.
        AnalyticsEventBuilder event = AnalyticsEventBuilder.create("session_end")
                .setValue(Math.max(0L, durationMs))
                .putParam("first_screen", firstScreen)
                .putParam("last_screen", lastScreen)
                .putParam("screens", (long) analytics.getSessionScreenCount())
                .putParam("events", (long) analytics.getSessionEventCount());

        // The event is dated with the last-seen times, not the current time, so it marks when the
        // session was last active. An empty stored boot id is replaced by the current session id.
        analytics.dispatchEvent(event, endWallMs, endElapsedMs, analytics.getClock().getAccountId(), sessionNumber,
                endBootId.isEmpty() ? analytics.currentSessionId() : endBootId);
    }

    /**
     * Classifies the device network as {@code "wifi"}, {@code "cell"} (cellular), or
     * {@code "none"} (disconnected), or {@code null} when it can't be determined.
     */
    private String networkType() {
        // Disconnected is checked first, so "none" takes precedence over any reported type.
        if (!NetworkUtil.isNetworkConnected(context)) return "none";
        String type = NetworkTypes.networkTypeProvider(context).getType();
        if ("wifi".equals(type)) return "wifi";
        if ("cellular".equals(type)) return "cell";
        // Any type other than wifi or cellular yields null.
        return null;
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
    }

    @Override
    public void onResume(LifecycleOwner owner) {
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
    }

    /**
     * Emits {@code session_end} when the session has stayed in the background for too long.
     */
    boolean endExpiredSessionIfAny() {
        int sessionNumber = analytics.getSamplingPolicy().endExpiredSession(SystemClock.elapsedRealtime(),
                analytics.currentSessionId());
        // A negative number means no open session had expired.
        if (sessionNumber < 0) return false;

        reportSessionEnd(sessionNumber);
        return true;
    }

    @Override
    public void onPause(LifecycleOwner owner) {
    }

    /** Persists the last-seen time and the session's first and last screens for a later {@code session_end}. */
    void saveSeenState() {
        long nowElapsedMs = SystemClock.elapsedRealtime();
        String bootId = analytics.currentSessionId();

        // The heartbeat lets startSession rebuild a background time if the process dies before
        // onStop runs.
        analytics.getSamplingPolicy().recordHeartbeat(nowElapsedMs, bootId);

        PreferenceStore prefs = analytics.getPrefs();
        prefs.putLong("analytics_session_seen_el", nowElapsedMs);
        prefs.putLong("analytics_session_seen_wall", System.currentTimeMillis());
        prefs.putString("analytics_session_seen_boot", bootId);

        String firstScreen = activityTracker.getContentTracker().firstIdValue();
        String lastScreen = activityTracker.getContentTracker().currentLastId();
        // null is stored as an empty string; nullIfEmpty turns it back into null when read for
        // session_end.
        prefs.putString("analytics_session_first", firstScreen == null ? "" : firstScreen);
        prefs.putString("analytics_session_last", lastScreen == null ? "" : lastScreen);
    }

    /**
     * Starts a session or emits {@code session_end} when the app returns to the foreground.
     */
    @Override
    public void onStart(LifecycleOwner owner) {
        long nowElapsedMs = SystemClock.elapsedRealtime();
        long nowWallMs = System.currentTimeMillis();
        // The value is captured here because firstStart is cleared at the end of this method.
        boolean processFirstStart = firstStart;

        SessionStore.SessionStartResult result = analytics.getSamplingPolicy()
                .startSession(nowElapsedMs, analytics.currentSessionId(), processFirstStart);

        // The previous session's session_end is emitted before the new session's app_open.
        if (result.previousNumber >= 0) {
            reportSessionEnd(result.previousNumber);
        }

        if (result.started) {
            PreferenceStore prefs = analytics.getPrefs();
            prefs.putLong("analytics_session_start_el", nowElapsedMs);
            prefs.putLong("analytics_session_start_wall", nowWallMs);
            // Screen tracking and counters are reset only when a new session starts; a resumed
            // session keeps them.
            activityTracker.flushEvents();
            analytics.resetSessionCounters();

            // Only the first foreground of a process measures a launch delay; later starts send
            // -1, so cold is false.
            long delayMs = processFirstStart
                    ? launchDelay(processStartElapsedMs, activityTracker.getAppStartElapsedMs())
                    : -1L;
            // cold is true only when a delay in [0, 10000] ms was measured. An unknown delay is
            // sent clamped to 0.
            AnalyticsEventBuilder event = AnalyticsEventBuilder.create("app_open")
                    .setValue(Math.max(0L, delayMs))
                    .putParam("cold", delayMs >= 0L)
                    .putParam("entry", activityTracker.takeLaunchSource())
                    .putParam("net", networkType());
            analytics.recordEvent(event);
        }

        // The flag is cleared on every start, whether or not a session started.
        firstStart = false;
        saveSeenState();
        uploader.resume();
    }

    /**
     * Stores the background timestamp and schedules the session-close check.
     */
    @Override
    public void onStop(LifecycleOwner owner) {
        // The background mark is written before the close worker is scheduled, so the worker's
        // expiry check can see it.
        analytics.getSamplingPolicy()
                .recordBackground(SystemClock.elapsedRealtime(), analytics.currentSessionId());
        saveSeenState();
        uploader.stop();
        SessionCloseWorker.scheduleSessionClose(context);
    }
}
