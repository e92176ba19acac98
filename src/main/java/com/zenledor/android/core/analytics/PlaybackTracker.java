package com.zenledor.android.core.analytics;

import analytics.events.AnalyticsEventBuilder;

/**
 * Tracks playback sessions for analytics.
 * Manages play_start, play_end events with watch time metrics.
 */
public final class PlaybackTracker {

    /** Identifies the content and source being played. */
    public static final class PlaybackState {
        final int sourceType;
        final long contentId;
        final long episodeId; // 0 when N/A
        final long linkId;
        final long serverId;
        final String quality;
        final String language;
        final boolean offline;

        public PlaybackState(int sourceType, long contentId, long episodeId, long linkId, long serverId,
                             String quality, String language, boolean offline) {
            this.sourceType = sourceType;
            this.contentId = contentId;
            this.episodeId = episodeId;
            this.linkId = linkId;
            this.serverId = serverId;
            this.quality = quality;
            this.language = language;
            this.offline = offline;
        }

        /**
         * Only source type, content and episode are compared. Link, server, quality, language and
         * offline may differ and still count as the same item.
         */
        boolean matches(PlaybackState other) {
            return sourceType == other.sourceType && contentId == other.contentId && episodeId == other.episodeId;
        }
    }

    public interface ClockSource {
        long now();
    }

    public interface ProgressSource {
        long position();
        long duration();
    }

    public interface TimestampSource {
        long[] nowPair();
    }

    public interface SessionIdSource {
        String sessionId();
    }

    /** Receives finished events and the content currently playing. */
    public interface EventSink {
        void submit(AnalyticsEventBuilder builder);
        void recordPlayback(int sourceType, long contentId, long episodeId);
    }

    private final EventSink sink;
    private final ClockSource clock;
    private final ProgressSource progress;
    private final PendingPlayStore pendingStore;       // null = kill capture disabled
    private final TimestampSource timestamps;          // kill capture only
    private final SessionIdSource sessionIds;          // kill capture only

    private boolean active;
    private boolean startSent;
    private boolean qualityPending;   // the next start() belongs to a source switch
    private PlaybackState currentSource;
    private PlaybackTimer timer;       // owns all watch-time accounting

    public PlaybackTracker(EventSink sink, ClockSource clock, ProgressSource progress,
                           PendingPlayStore pendingStore, TimestampSource timestamps, SessionIdSource sessionIds) {
        this.sink = sink;
        this.clock = clock;
        this.progress = progress;
        this.pendingStore = pendingStore;
        this.timestamps = timestamps;
        this.sessionIds = sessionIds;
    }

    /** Maps an internal source type to the analytics track label, or null. */
    public static String toTrackLabel(String sourceType) {
        // Unknown labels and null both map to null, so callers must handle a missing track label.
        if (sourceType == null) return null;
        switch (sourceType) {
            case "RAW":
                return "orig";
            case "SOFTSUB":
            case "HARDSUB":
                return "sub";
            case "DUB_AUDIO":
            case "DUBBED":
                return "dub";
            default:
                return null;
        }
    }

    /** Starts tracking playback. play_start is sent on the first setPlaying call. */
    public synchronized void start() {
        // A source switch keeps the running session.
        if (qualityPending) {
            // The flag is consumed here, so only the one start() right after a source switch keeps
            // the timer and startSent.
            qualityPending = false;
            return;
        }
        // A fresh timer discards the counts from any earlier session.
        timer = new PlaybackTimer();
        timer.setRequestTime(clock.now());
        // Tracking becomes active only if setContent ran first. Otherwise setPlaying, startBuffering,
        // complete and fail do nothing until the next start().
        active = currentSource != null;
        startSent = false;
    }

    /** Notifies the tracker of play state change. */
    public synchronized void setPlaying(boolean playing) {
        if (!active || timer == null || currentSource == null) {
            return;
        }
        timer.setPlaying(playing, clock.now());
        // The timer has started after its first setPlaying call, so play_start goes out on that
        // call whatever the flag, and only once per session.
        if (!startSent && timer.hasStarted()) {
            startSent = true;
            // startupMs runs from request to ready time. For example, start() at 5000 and the
            // first setPlaying call at 5600 give 600.
            sink.submit(buildPlayStart(currentSource, timer.snapshot(clock.now()).startupMs));
            sink.recordPlayback(currentSource.sourceType, currentSource.contentId, currentSource.episodeId);
        }
    }

    /** Ends playback tracking and sends the play_end event. */
    public synchronized void endPlayback(String reason) {
        if (active && startSent && currentSource != null && timer != null) {
            // On exit or background, undo a pause recorded within the last 1.5s.
            if ("exit".equals(reason) || "background".equals(reason)) {
                // A pause that began at 10000, with exit at 11200, is 1200 ms old. That is
                // within 1500, so it is not counted.
                timer.acknowledgePause(clock.now(), 1500L);
            }
            // Only a session whose play_start was sent gets a play_end.
            sink.submit(buildPlayEnd(currentSource, timer, reason));
            // Zeros mean nothing is playing.
            sink.recordPlayback(0, 0, 0); // clear the playing content
        }
        // State is reset even when no play_end was sent. The timer is kept, but recordSeek ignores
        // it once startSent is false.
        active = false;
        startSent = false;
        qualityPending = false;
        if (pendingStore != null) {
            // The session ended here, so a capture saved by onProcessKilled must not also be
            // reported.
            pendingStore.delete(); // discard any saved play_end
        }
    }

    /** Notifies the tracker of seek event. */
    public synchronized void recordSeek() {
        if (startSent && timer != null) {
            timer.recordSeek();
        }
    }

    /** Notifies the tracker of buffering. */
    public synchronized void startBuffering() {
        if (active && timer != null) {
            timer.startBuffering(clock.now());
        }
    }

    /** Notifies the tracker of completion. */
    public synchronized void complete() {
        if (active && timer != null) {
            timer.stop(clock.now()); // close any open buffering before the snapshot
            endPlayback("complete");
        }
    }

    /** Notifies the tracker of error. */
    public synchronized void fail(String code) {
        if (active && currentSource != null) {
            // play_error needs only an active session, so it is sent even if play_start was not.
            // The endPlayback that follows sends play_end only if play_start was sent.
            sink.submit(withCommonFields(AnalyticsEventBuilder.create("play_error"), currentSource)
                    .putParam("code", code));
            endPlayback("error");
        }
    }

    /** A new playback source for the current item (quality switch). */
    public synchronized void setContent(PlaybackState state) {
        PlaybackState previous = currentSource;
        // Before play_start, a switch to the same item falls through. The session ends without a
        // play_end, and the next start() begins a new one.
        if (active && startSent && previous != null && previous.matches(state)) {
            // Same item while playing: switch the source inside the running session.
            if (state.quality != null && !state.quality.equals(previous.quality)) {
                sink.submit(AnalyticsEventBuilder.create("quality_change")
                        .setPlayback(state.sourceType, state.contentId)
                        .putParam("from", previous.quality)
                        .putParam("to", state.quality)
                        .putParam("auto", Boolean.FALSE));
            }
            currentSource = state;
            qualityPending = true; // the next start() is ignored
            return;
        }
        if (active) {
            // The session ends before currentSource changes, so the play_end describes the
            // previous item.
            endPlayback("next");
        }
        currentSource = state;
        qualityPending = false;
    }

    /** Saves the current play_end with reason "killed" so it can be reported later. */
    public synchronized void onProcessKilled() {
        // Nothing is saved unless play_start was sent, the same rule as for play_end.
        if (pendingStore == null || !active || !startSent || currentSource == null || timer == null) {
            return;
        }
        // ts[0] and ts[1] become the record's UTC and boot-time values. The session keeps running,
        // and a later call overwrites the capture.
        long[] ts = timestamps.nowPair();
        pendingStore.write(buildPlayEnd(currentSource, timer, "killed"), ts[0], ts[1],
                sessionIds.sessionId());
    }

    private static AnalyticsEventBuilder withCommonFields(AnalyticsEventBuilder b, PlaybackState state) {
        // Ids of 0 or less are passed as null, while episode_id is left out entirely when 0.
        b.setPlayback(state.sourceType, state.contentId)
                .putParam("link_id", state.linkId > 0 ? state.linkId : null)
                .putParam("server_id", state.serverId > 0 ? state.serverId : null);
        if (state.episodeId > 0) b.putParam("episode_id", state.episodeId);
        if (state.offline) b.putParam("offline", Boolean.TRUE);
        return b;
    }

    private static AnalyticsEventBuilder buildPlayStart(PlaybackState state, long startupMs) {
        AnalyticsEventBuilder b = withCommonFields(AnalyticsEventBuilder.create("play_start"), state)
                .putParam("quality", state.quality)
                .putParam("lang", state.language);
        // Time from start() to the first setPlaying call.
        if (startupMs >= 0) {
            // A negative value means the ready time was never reached, and then no value is set.
            b.setValue(startupMs);
        }
        // Referrer cached for this content, if any.
        ReferrerTracker.Referrer ref = ReferrerTracker.getInstance()
                .findCachedReferrer(state.sourceType, state.contentId);
        if (ref != null) {
            b.putParam("source", ref.source).putParam("ref", ref.ref);
        }
        return b;
    }

    private AnalyticsEventBuilder buildPlayEnd(PlaybackState state, PlaybackTimer t, String reason) {
        // Open playing and buffering windows are counted up to now without being closed, so building
        // a killed capture leaves the session intact.
        PlaybackTimer.PlaybackSnapshot snap = t.snapshot(clock.now());
        // position_sec clamps negative positions to 0 and truncates, so 125900 ms gives 125.
        AnalyticsEventBuilder b = withCommonFields(AnalyticsEventBuilder.create("play_end"), state)
                // The accumulated activeMs is the event's value.
                .setValue(snap.activeMs)
                .putParam("position_sec", Math.max(0L, progress.position()) / 1000L)
                .putParam("rebuffer_n", (long) snap.rebufferCount)
                .putParam("rebuffer_ms", snap.rebufferMs)
                .putParam("pauses", (long) snap.pauseCount)
                .putParam("seeks", (long) snap.seekCount)
                .putParam("reason", reason);
        long durationMs = progress.duration();
        // A duration of 0 or less is treated as unknown and left out.
        if (durationMs > 0) {
            b.putParam("duration_sec", durationMs / 1000L);
        }
        return b;
    }

}
