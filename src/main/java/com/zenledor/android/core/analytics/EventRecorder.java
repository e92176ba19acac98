package com.zenledor.android.core.analytics;

import analytics.events.AnalyticsEventBuilder;
import app.settings2.PreferenceStore;

import java.util.concurrent.Executor;

/**
 * Gatekeeper and writer for analytics events. dispatchEvent checks the enabled flag, sampling and
 * the light-event rule, and stamps the current screen as the source. It then queues the write on
 * the executor, where the event becomes JSON with a boot or session id and is appended to the
 * event store. The class also holds the volatile screen and playing-content state that callers
 * read, session counters kept in preferences, and a threshold listener that is told the queue size
 * after each write.
 */
public final class EventRecorder {

    public interface ThresholdListener {
        void onQueueSizeChanged(int queueSize);
    }

    public interface EventContext {
        String getDeviceId();

        Long getAccountId();

        long getWallClockMillis();

        long getElapsedMillis();
    }

    private final EventContext eventContext;
    private final PreferenceStore prefs;
    private final EventStore eventStore;
    private final Executor executor;
    private volatile ThresholdListener thresholdListener;
    private volatile String screenName = "other";
    /**
     * Set when a purge of stored events has been queued while tracking is off, and cleared once
     * tracking is on again. An explicitly disabled app therefore queues at most one purge until it
     * is re-enabled.
     */
    private volatile boolean purgeScheduled;
    private volatile int contentType;
    private volatile long contentId;
    private volatile long episodeId;
    private final SessionStore sessionStore;

    public EventRecorder(EventStore eventStore, PreferenceStore prefs, EventContext eventContext, Executor executor) {
        this.eventStore = eventStore;
        this.prefs = prefs;
        this.eventContext = eventContext;
        this.executor = executor;
        this.sessionStore = new SessionStore(prefs);
    }

    /**
     * Discards any events already stored; used once analytics has been switched off.
     */
    private void discardQueuedEvents() {
        try {
            if (eventStore.count() > 0) {
                eventStore.clear();
            }
        } catch (RuntimeException ignored) {
        }
    }

    private void countSessionEvent(AnalyticsEventBuilder event) {
        prefs.putInt("analytics_session_events",
                prefs.getInt("analytics_session_events") + 1);
        if ("screen_view".equals(event.getName())) {
            prefs.putInt("analytics_session_screens",
                    prefs.getInt("analytics_session_screens") + 1);
        }
    }

    private static String buildEvent(AnalyticsEventBuilder event, long occurredMs,
            String bootId, long elapsed, int contentType, Long accountId, long id) {
        return EventJsonBuilder.toJson(event, id, occurredMs, bootId, elapsed, contentType, accountId);
    }

    /**
     * Runs on the executor. Any runtime failure drops the event silently.
     */
    private void enqueueEvent(String sessionId, long occurredMs, long elapsed, int contentType,
            AnalyticsEventBuilder event, Long accountId) {
        try {
            String resolvedBootId = sessionId != null ? sessionId : BootIdProvider.getBootId(occurredMs, elapsed, prefs);
            // A non-negative value overrides the current session number
            int sourceId = contentType >= 0 ? contentType : sessionStore.getSessionNumber();
            eventStore.append(id -> buildEvent(event, occurredMs, resolvedBootId, elapsed, sourceId, accountId, id));
            // Only negative content types count toward the session event and screen counters.
            // These come from recordEvent and from the crash and pending-play replays.
            if (contentType < 0) {
                countSessionEvent(event);
            }
            ThresholdListener listener = thresholdListener;
            if (listener != null) {
                // The listener learns the queue size after every successful append, and the
                // tracker uses it as an upload trigger.
                listener.onQueueSizeChanged(eventStore.count());
            }
        } catch (RuntimeException ignored) {
        }
    }

    EventContext getClock() {
        return eventContext;
    }

    public String getScreenName() {
        return screenName;
    }

    void resetSessionCounters() {
        prefs.putInt("analytics_session_events", 0);
        prefs.putInt("analytics_session_screens", 0);
    }

    public int getContentType() {
        return contentType;
    }

    public long getContentId() {
        return contentId;
    }

    public long getEpisodeId() {
        return episodeId;
    }

    EventStore getEventQueue() {
        return eventStore;
    }

    public boolean isTrackingEnabled() {
        if (AnalyticsSettings.hasEnabledFlag(prefs) && !AnalyticsSettings.isEnabledValue(prefs)) {
            return false;
        }
        // An absent enabled flag does not block recording. Sampling on the device id at the stored
        // rate then decides.
        return Sampler.isSampled(eventContext.getDeviceId(), AnalyticsSettings.getSampleRate(prefs));
    }

    public String currentSessionId() {
        return BootIdProvider.getBootId(eventContext.getWallClockMillis(), eventContext.getElapsedMillis(), prefs);
    }

    PreferenceStore getPrefs() {
        return prefs;
    }

    int getSessionEventCount() {
        return prefs.getInt("analytics_session_events");
    }

    int getSessionScreenCount() {
        return prefs.getInt("analytics_session_screens");
    }

    SessionStore getSamplingPolicy() { return sessionStore; }

    public void setThresholdListener(ThresholdListener listener) {
        this.thresholdListener = listener;
    }

    public void setPlayingContent(int type, long id, long episode) {
        contentType = type;
        // A non-positive type clears both the id and the episode to 0.
        contentId = type <= 0 ? 0 : id;
        episodeId = type <= 0 ? 0 : episode;
    }

    public void setScreenName(String screen) {
        screenName = screen;
    }

    public void recordEvent(AnalyticsEventBuilder event) {
        dispatchEvent(event, eventContext.getWallClockMillis(), eventContext.getElapsedMillis(),
                eventContext.getAccountId(), -1, null);
    }

    void dispatchEvent(AnalyticsEventBuilder event, long occurredMs, long elapsed, Long accountId,
            int contentType, String sessionId) {
        if (!isTrackingEnabled()) {
            // Only an explicit off queues the purge of stored events, not a missing flag or a
            // failed sample.
            if (AnalyticsSettings.isFullModeEnabled(prefs) && !purgeScheduled) {
                purgeScheduled = true;
                executor.execute(this::discardQueuedEvents);
            }
            return;
        }
        purgeScheduled = false;
        if (event.isPriority() && !AnalyticsSettings.allowsLightEvents(prefs)) {
            return;
        }
        if (event.getSource() == null) {
            // The source is filled from the screen name at dispatch time, before the write is
            // queued.
            event.setSource(screenName);
        }
        executor.execute(() -> enqueueEvent(sessionId, occurredMs, elapsed, contentType, event, accountId));
    }

    boolean isUploadAllowed() {
        // Unlike recording, uploading also needs the enabled flag to be stored at all.
        return AnalyticsSettings.hasEnabledFlag(prefs) && isTrackingEnabled();
    }

}
