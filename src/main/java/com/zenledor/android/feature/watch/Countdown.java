/*
 * Runs a one-shot countdown that the caller advances with tick() and reports to a TickListener:
 * start() loads maxTicks and reports it, each tick lowers it until onExpired at zero, and stop()
 * ends it early with onStop. Once started it stays spent, after stop or expiry alike, until
 * reset() re-arms it.
 */
package com.zenledor.android.feature.watch;

/**
 * Counts down the seconds before the next episode starts; it can fire only once until reset.
 */
public final class Countdown {

    private final int maxTicks;
    private final TickListener listener;
    private int remaining;
    private boolean running;
    private boolean triggered;

    public interface TickListener {
        void onStop();

        void onTick(int seconds);

        void onExpired();
    }

    public void start() {
        if (running || triggered) {
            return;
        }
        running = true;
        // With maxTicks 10, start reports 10, the next nine ticks report 9 down to 1, and the
        // tenth tick expires.
        triggered = true;
        remaining = maxTicks;
        listener.onTick(remaining);
    }

    public void tick() {
        if (!running) {
            return;
        }
        remaining--;
        if (remaining <= 0) {
            running = false;
            listener.onExpired();
        } else {
            listener.onTick(remaining);
        }
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        listener.onStop();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Calls stop() first, so a running countdown still reports onStop before it is re-armed.
     */
    public void reset() {
        stop();
        triggered = false;
    }

    public Countdown(int maxTicks, TickListener listener) {
        this.maxTicks = maxTicks;
        this.listener = listener;
    }
}
