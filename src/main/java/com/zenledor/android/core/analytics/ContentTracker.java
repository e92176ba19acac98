package com.zenledor.android.core.analytics;

/**
 * Tracks which screen is currently open and reports each start and end to a
 * {@link ContentListener}. An end carries the screen that ended before the
 * open one started and how long the screen was open.
 */
final class ContentTracker {

    interface ContentListener {
        void onStarted(String screen);
        /** {@code durationMs} is how long the screen was open. */
        void onEnded(String screen, String nextScreen, long durationMs);
    }

    private final ContentListener sink;

    private String currentId;
    private String previousId;
    private long startMs;
    // The screen remembered by startCanonical, see endPending/restartPending.
    private String pendingId;
    private String firstId;
    private String lastId;
    // Last screen that ended; becomes the previous screen of the next start.
    private String lastEndedId;

    synchronized void start(String screen, long nowMs) {
        // screen must not be null. Starting the open screen again sends no new start.
        if (screen.equals(currentId)) return; // already open
        // The open screen ends first, so onEnded always comes before onStarted, and lastEndedId
        // then holds that screen as the new previous one.
        if (currentId != null) end(currentId, nowMs);
        currentId = screen;
        previousId = lastEndedId;
        startMs = nowMs;
        if (firstId == null) firstId = screen;
        lastId = screen;
        sink.onStarted(screen);
    }

    /** Maps a route to its screen name, remembers it and starts it. */
    synchronized void startCanonical(String id, long nowMs) {
        // Remembered even when that screen is already open.
        pendingId = ScreenNames.screenForRoute(id);
        start(pendingId, nowMs);
    }

    /** Ends the remembered screen if it is open. */
    synchronized void endPending(long nowMs) {
        // Does nothing if another screen has started since, because end ignores screens that are
        // not open.
        if (pendingId != null) end(pendingId, nowMs);
    }

    /** Starts the remembered screen again. */
    synchronized void restartPending(long nowMs) {
        if (pendingId != null) start(pendingId, nowMs);
    }

    synchronized String currentLastId() {
        return lastId;
    }

    synchronized void end(String screen, long nowMs) {
        if (!screen.equals(currentId)) return; // not the open screen
        // Negative spans from a backward clock are clamped to 0; a start at 10000 and an end at
        // 12500 report 2500. The second argument is previousId.
        sink.onEnded(screen, previousId, Math.max(0L, nowMs - startMs));
        lastEndedId = screen;
        currentId = null;
    }

    ContentTracker(ContentListener sink) {
        this.sink = sink;
    }

    /** First screen started since the last reset. */
    synchronized String firstIdValue() {
        return firstId;
    }

    /** Makes the open screen the first one and forgets the last ended screen. */
    synchronized void reset() {
        // With no screen open, firstId becomes null and the next start sets it again. That start
        // also gets a null previous screen.
        firstId = currentId;
        lastEndedId = null;
    }
}
