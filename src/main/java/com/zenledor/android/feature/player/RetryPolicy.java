/*
 * Grants three retries. delayMillis read after each grant gives 1, 2, then 3 seconds.
 */
package com.zenledor.android.feature.player;

final class RetryPolicy {
    private int attempts;

    long delayMillis() {
        return Math.max(1, attempts) * 1000L;
    }

    boolean shouldRetry() {
        if (attempts >= 3) return false;
        attempts++;
        return true;
    }

    void reset() {
        attempts = 0;
    }
}
