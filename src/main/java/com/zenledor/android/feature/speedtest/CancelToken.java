package com.zenledor.android.feature.speedtest;

// Cancels an in-flight network call handed to the api layer; attaching a call after cancel
// cancels it immediately.
public final class CancelToken {
    private final Object lock = new Object();

    private volatile boolean cancelled;
    private volatile okhttp3.Call call;

    void attachCall(okhttp3.Call call) {
        this.call = call;
        // call is written before cancelled is read, mirroring cancel(). Whichever way the two
        // interleave, at least one side cancels the call.
        if (cancelled) call.cancel();
    }

    public void cancel() {
        cancelled = true;
        okhttp3.Call c = call;
        if (c != null) c.cancel();
        synchronized (lock) {
            // The notify happens under the lock that awaitCancel waits on, so a waiter between its
            // check and its wait is not missed.
            lock.notifyAll(); // wake any back-off wait so the run stops promptly
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    // Sleeps up to millis but returns early when cancelled. Returns true if not cancelled
    // by the end, false if cancelled.
    public boolean awaitCancel(long millis) throws InterruptedException {
        // nanoTime is used so that wall-clock changes do not stretch or cut short the wait.
        long deadline = System.nanoTime() + millis * 1_000_000L;
        synchronized (lock) {
            while (!cancelled) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) break;
                // wait(0) would block with no timeout, so the wait is at least 1 ms. A remaining
                // time under 1 ms would otherwise round down to 0.
                lock.wait(Math.max(1, remaining / 1_000_000L));
            }
        }
        // Returns true on timeout, and false if cancel came first or during the wait.
        return !cancelled;
    }
}
