package app.network;

/**
 * Limits repeated operations to observe a cooldown between attempts.
 */
public final class RateLimiter {
    /**
     * Long.MIN_VALUE means no attempt yet, so the first call always succeeds.
     */
    private long lastAttempt = Long.MIN_VALUE;
    private final long minIntervalMillis;

    public RateLimiter(long minIntervalMillis) {
        this.minIntervalMillis = minIntervalMillis;
    }

    /**
     * Records an attempt at {@code now} when one is allowed; returns false if still
     * within the cooldown.
     */
    public synchronized boolean tryAcquire(long now) {
        // With a positive interval, a clock step backwards gives a negative gap, which is refused.
        if (lastAttempt != Long.MIN_VALUE && now - lastAttempt < minIntervalMillis) {
            return false;
        }
        lastAttempt = now;
        return true;
    }
}
