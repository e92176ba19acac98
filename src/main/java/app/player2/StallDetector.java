/*
 * Decides whether a pause in playback counts as a stall. It is a stall when the current pause has
 * lasted more than 8 s, or when at least 3 buffering pauses began in the last 60 s. recordPause
 * marks a start, resetPause ends it, and isStalled is queried with the same clock.
 */
package app.player2;

import java.util.ArrayDeque;

public final class StallDetector {
    private static final long BREATHING_ROOM_MS = 8000;
    private static final long FREQUENT_STALL_MS = 60000;
    private static final int FREQUENT_STALL_COUNT = 3;
    private final ArrayDeque<Long> recentTimes = new ArrayDeque<>();
    private long pauseStartMs = -1;

    public void recordPause(long nowMs, boolean buffer) {
        // Only the first call per pause counts. Repeats are ignored until resetPause, so one
        // buffering episode is recorded once.
        if (pauseStartMs < 0) {
            pauseStartMs = nowMs;
            if (buffer) {
                recentTimes.addLast(nowMs);
                pruneOldTimes(nowMs);
            }
        }
    }

    public void resetPause() {
        pauseStartMs = -1;
    }

    public void clear() {
        recentTimes.clear();
        pauseStartMs = -1;
    }

    public boolean isStalled(long nowMs) {
        if (pauseStartMs < 0) {
            return false;
        }
        pruneOldTimes(nowMs);
        // A pause that started at 10,000 is stalled at 18,001, because 8,001 is more than 8,000.
        return nowMs - pauseStartMs > BREATHING_ROOM_MS || recentTimes.size() >= FREQUENT_STALL_COUNT;
    }

    private void pruneOldTimes(long nowMs) {
        // Times are appended in call order, so pruning from the front assumes a clock that does
        // not go backwards.
        while (!recentTimes.isEmpty() && nowMs - recentTimes.peekFirst() > FREQUENT_STALL_MS) {
            recentTimes.removeFirst();
        }
    }
}
