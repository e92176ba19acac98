package com.zenledor.android.core.analytics;

/**
 * Self-contained timer for single playback session accounting.
 * All times are passed in by the caller.
 *
 * <p>Lifecycle: create → call mark methods → snapshot() when done.
 */
public final class PlaybackTimer {

    /**
     * Immutable snapshot of metrics at a point in time.
     */
    public static final class PlaybackSnapshot {
        /** Time from setRequestTime to the first setPlaying call, in ms. -1 if not yet reached. */
        public final long startupMs;
        /** Time accrued while the playing flag was set, in ms. */
        public final long activeMs;
        /** Number of buffering windows opened after the ready time. */
        public final int rebufferCount;
        /** Total time inside buffering windows, in ms. */
        public final long rebufferMs;
        /** Number of times the playing flag was cleared, minus acknowledged ones. */
        public final int pauseCount;
        /** Number of seek operations. */
        public final int seekCount;

        PlaybackSnapshot(long startupMs, long activeMs, int rebufferCount, long rebufferMs,
                         int pauseCount, int seekCount) {
            this.startupMs = startupMs;
            this.activeMs = activeMs;
            this.rebufferCount = rebufferCount;
            this.rebufferMs = rebufferMs;
            this.pauseCount = pauseCount;
            this.seekCount = seekCount;
        }
    }

    // Timeline markers (-1 = not set)
    private long requestTime = -1;
    /**
     * Set by the first setPlaying call. Until then rebuffers are not counted and startup is -1.
     */
    private long readyTime = -1;

    // Phase tracking (-1 = not in phase, else entry timestamp)
    private long playStart = -1;       // start of playing window
    private long bufferStart = -1;     // start of buffering window
    /**
     * Cleared after an acknowledgement, so one pause can be undone at most once.
     */
    private long pauseStart = -1;      // when the last counted pause began

    // Accumulated metrics
    private long activeMs;        // time accrued from playStart
    private long rebufferMs;      // time accrued from bufferStart
    private int rebufferCount;    // number of buffering transitions
    private int pauseCount;       // number of closed playing windows
    private int seekCount;        // number of seek operations

    // Cross-method helper: flush playStart→activeMs and clear playStart.
    // Safe: called only within synchronized scope.
    private void accrueWatch(long now) {
        // Closes the playing window without counting a pause; only setPlaying(false) counts
        // one.
        if (playStart >= 0) {
            activeMs += now - playStart;
            playStart = -1;
        }
    }

    /** Undoes the last pause count if that pause began no more than
     *  {@code forgiveWindowMs} before {@code now}.
     */
    public synchronized void acknowledgePause(long now, long forgiveWindowMs) {
        if (pauseCount > 0 && pauseStart >= 0
                && (now - pauseStart) <= forgiveWindowMs) {
            pauseCount--;
            pauseStart = -1;
        }
    }

    /**
     * Marks buffering event.
     */
    public synchronized void startBuffering(long now) {
        // Buffering while playing ends the playing window uncounted, so that stall never
        // reaches pauseCount.
        accrueWatch(now);
        // A buffering window only opens once the ready time is set.
        if (readyTime >= 0 && bufferStart < 0) {
            // A second buffering call while already buffering neither counts nor moves the start.
            rebufferCount++;
            bufferStart = now;
        }
    }

    /**
     * Marks stop event: closes the playing and buffering windows.
     */
    public synchronized void stop(long now) {
        // With nothing open, both steps do nothing.
        accrueWatch(now);
        if (bufferStart >= 0) {
            rebufferMs += now - bufferStart;
            bufferStart = -1;
        }
    }

    /**
     * Marks play state transition.
     * The first call sets the ready time; any open buffering window is closed.
     * playing=true opens the playing window; playing=false closes it,
     * accrues its time and counts it as a pause.
     */
    public synchronized void setPlaying(boolean playing, long now) {
        // First call marks the ready time.
        if (readyTime < 0) {
            // Set by the first call, whether the flag is true or false.
            readyTime = now;
        }

        // Close any open buffering window.
        if (bufferStart >= 0) {
            // For example, buffering at 2000 followed by a playing change at 2600 adds 600.
            rebufferMs += now - bufferStart;
            bufferStart = -1;
        }

        if (playing) {
            // Open the playing window.
            if (playStart < 0) {
                    // Repeated true calls keep the original start, so the window is measured from
                    // the first one.
                    playStart = now;
                }
        } else {
            // Close the playing window and count it.
            if (playStart >= 0) {
                // Playing true at 1000 and false at 1800 adds 800 ms to activeMs, counts one
                // pause and sets pauseStart to 1800.
                accrueWatch(now);

                pauseCount++;
                // Record when this pause began, for pause-count decrement.
                pauseStart = now;
            }
        }
    }

    /**
     * Marks seek operation.
     */
    public synchronized void recordSeek() {
        seekCount++;
    }

    /**
     * Marks request time.
     */
    public synchronized void setRequestTime(long now) {
        requestTime = now;
    }

    /**
     * Takes a consistent snapshot of current metrics.
     * Accrues any in-progress phases without modifying state.
     */
    public synchronized PlaybackSnapshot snapshot(long now) {
        // Works on copies, so snapshot can be called any number of times without changing later
        // results.
        long active = activeMs;
        if (playStart >= 0) {
            active += now - playStart;
        }

        long rebuffered = rebufferMs;
        if (bufferStart >= 0) {
            rebuffered += now - bufferStart;
        }

        long startup = -1;
        if (readyTime >= 0 && requestTime >= 0) {
            // A request at 5000 and ready at 5600 give 600.
            startup = readyTime - requestTime;
        }

        return new PlaybackSnapshot(startup, active, rebufferCount, rebuffered, pauseCount, seekCount);
    }

    /**
     * Returns true if playback has started (readyTime marked).
     */
    public synchronized boolean hasStarted() {
        return readyTime >= 0;
    }
}
