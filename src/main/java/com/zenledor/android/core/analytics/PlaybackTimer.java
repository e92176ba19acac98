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
        /** Time from setRequestTime to the first setBuffering call, in ms. -1 if not yet reached. */
        public final long startupMs;
        /** Time accrued while the buffering flag was set, in ms. */
        public final long activeMs;
        /** Number of pause windows opened after the ready time. */
        public final int pauseCount;
        /** Total time inside pause windows, in ms. */
        public final long pausedMs;
        /** Number of times the buffering flag was cleared, minus acknowledged ones. */
        public final int rebufferCount;
        /** Number of seek operations. */
        public final int seekCount;

        PlaybackSnapshot(long startupMs, long activeMs, int pauseCount, long pausedMs,
                         int rebufferCount, int seekCount) {
            this.startupMs = startupMs;
            this.activeMs = activeMs;
            this.pauseCount = pauseCount;
            this.pausedMs = pausedMs;
            this.rebufferCount = rebufferCount;
            this.seekCount = seekCount;
        }
    }

    // Timeline markers (-1 = not set)
    private long requestTime = -1;
    /**
     * Set by the first setBuffering call. Until then pauses are not counted and startup is -1.
     */
    private long readyTime = -1;

    // Phase tracking (-1 = not in phase, else entry timestamp)
    private long bufferStart = -1;     // start of buffering window
    private long pauseStart = -1;      // start of pause window
    /**
     * Cleared after an acknowledgement, so one rebuffer can be undone at most once.
     */
    private long rebufferStart = -1;   // when the last counted rebuffer ended

    // Accumulated metrics
    private long activeMs;        // time accrued from bufferStart
    private long pausedMs;        // time accrued from pauseStart
    private int pauseCount;       // number of pause transitions
    private int rebufferCount;    // number of closed buffering windows
    private int seekCount;        // number of seek operations

    // Cross-method helper: flush bufferStart→activeMs and clear bufferStart.
    // Safe: called only within synchronized scope.
    private void accrueWatch(long now) {
        // Closes the buffering window without counting a rebuffer; only setBuffering(false) counts
        // one.
        if (bufferStart >= 0) {
            activeMs += now - bufferStart;
            bufferStart = -1;
        }
    }

    /** Undoes the last rebuffer count if that rebuffer ended no more than
     *  {@code forgiveWindowMs} before {@code now}.
     */
    public synchronized void acknowledgeRebuffer(long now, long forgiveWindowMs) {
        if (rebufferCount > 0 && rebufferStart >= 0
                && (now - rebufferStart) <= forgiveWindowMs) {
            rebufferCount--;
            rebufferStart = -1;
        }
    }

    /**
     * Marks pause event.
     */
    public synchronized void pause(long now) {
        // Pausing during buffering ends the buffering window uncounted, so that stall never
        // reaches rebufferCount.
        accrueWatch(now);
        // A pause window only opens once the ready time is set.
        if (readyTime >= 0 && pauseStart < 0) {
            // A second pause while already paused neither counts nor moves the start.
            pauseCount++;
            pauseStart = now;
        }
    }

    /**
     * Marks resume event: closes the buffering and pause windows.
     */
    public synchronized void resume(long now) {
        // With nothing open, both steps do nothing.
        accrueWatch(now);
        if (pauseStart >= 0) {
            pausedMs += now - pauseStart;
            pauseStart = -1;
        }
    }

    /**
     * Marks buffer state transition.
     * The first call sets the ready time; any open pause window is closed.
     * buffering=true opens the buffering window; buffering=false closes it,
     * accrues its time and counts it as a rebuffer.
     */
    public synchronized void setBuffering(boolean buffering, long now) {
        // First call marks the ready time.
        if (readyTime < 0) {
            // Set by the first call, whether the flag is true or false.
            readyTime = now;
        }

        // Close any open pause window.
        if (pauseStart >= 0) {
            // For example, a pause at 2000 followed by a buffering change at 2600 adds 600.
            pausedMs += now - pauseStart;
            pauseStart = -1;
        }

        if (buffering) {
            // Open the buffering window.
            if (bufferStart < 0) {
                    // Repeated true calls keep the original start, so the window is measured from
                    // the first one.
                    bufferStart = now;
                }
        } else {
            // Close the buffering window and count it.
            if (bufferStart >= 0) {
                // Buffering true at 1000 and false at 1800 adds 800 ms to activeMs, counts one
                // rebuffer and sets rebufferStart to 1800.
                accrueWatch(now);

                rebufferCount++;
                // Record when this stall ended, for rebuffer-count decrement.
                rebufferStart = now;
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
        if (bufferStart >= 0) {
            active += now - bufferStart;
        }

        long paused = pausedMs;
        if (pauseStart >= 0) {
            paused += now - pauseStart;
        }

        long startup = -1;
        if (readyTime >= 0 && requestTime >= 0) {
            // A request at 5000 and ready at 5600 give 600.
            startup = readyTime - requestTime;
        }

        return new PlaybackSnapshot(startup, active, pauseCount, paused, rebufferCount, seekCount);
    }

    /**
     * Returns true if playback has started (readyTime marked).
     */
    public synchronized boolean hasStarted() {
        return readyTime >= 0;
    }
}
