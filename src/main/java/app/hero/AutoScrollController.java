/*
 * Runs a 4500 ms auto-advance timer that counts only while the carousel is visible, attached, not
 * paused and holds more than one item. Each setter stores its flag and calls updateTimer, which
 * starts or stops the timer only when that combined condition changes. Time already run is kept
 * across stops, so a resumed cycle finishes its remainder instead of starting over. When the delay
 * fires, advance clears the cycle, notifies the listener and starts a fresh cycle if the condition
 * still holds.
 */
package app.hero;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Timer primitive for carousel auto-scroll. Tracks elapsed time via an
 * injectable {@link Clock}.
 */
public final class AutoScrollController {

    /** Called when the timer advances to the next item. */
    public interface AdvanceListener {
        void onAdvance();
    }

    /** Clock provider, default backed by Handler. */
    public interface Clock {
        long now();
        void postDelayed(Runnable action, long delayMs);
        void cancel(Runnable action);
    }

    private final Clock clock;
    private final AdvanceListener listener;

    private boolean visible;
    private boolean attached;
    private boolean paused;
    private int itemCount;

    /**
     * A value of -1 means the timer is stopped; isRunning and progress both read this field as the
     * running flag.
     */
    private long startTime = -1;
    /**
     * Milliseconds already run in the current cycle before the latest stop; only advance and reset
     * set it back to zero.
     */
    private long accumulated;

    private final Runnable advanceTask = this::advance;

    public AutoScrollController(Clock clock, AdvanceListener listener) {
        this.clock = clock;
        this.listener = listener;
    }

    /**
     * The cycle is cleared before the listener runs, so updateTimer finds startTime at -1 and
     * posts a full 4500 ms delay if the timer should still run.
     */
    private void advance() {
        startTime = -1;
        accumulated = 0;
        listener.onAdvance();
        updateTimer();
    }

    /** Real-device clock backed by Handler + SystemClock.uptimeMillis(). */
    public static Clock createDefaultClock() {
        Handler h = new Handler(Looper.getMainLooper());
        return new Clock() {
            @Override
            public long now() {
                return SystemClock.uptimeMillis();
            }
            @Override
            public void postDelayed(Runnable action, long delayMs) {
                h.postDelayed(action, delayMs);
            }
            @Override
            public void cancel(Runnable action) {
                h.removeCallbacks(action);
            }
        };
    }

    /**
     * Example: after running 3000 ms and then pausing, accumulated becomes 3000; resuming posts
     * the task with 4500 - 3000 = 1500 ms. A repeated call with an unchanged condition matches
     * neither branch, so the task is never posted twice.
     */
    private void updateTimer() {
        boolean shouldRun = visible && attached && !paused && itemCount > 1;

        if (shouldRun && startTime < 0) {
            startTime = clock.now();
            clock.postDelayed(advanceTask,
                Math.max(0, 4500L - accumulated));
        } else if (!shouldRun && startTime >= 0) {
            long now = clock.now();
            accumulated += now - startTime;
            startTime = -1;
            clock.cancel(advanceTask);
        }
    }

    /** @return true if the timer is currently running. */
    public boolean isRunning() {
        return startTime >= 0;
    }

    /** @return progress in range [0, 1] within the current 4.5s cycle. */
    public float progress() {
        // Example: accumulated 1000 and running for 1250 ms gives 2250 / 4500 = 0.5; a stopped
        // timer reports only the accumulated part.
        long now = startTime >= 0 ? clock.now() - startTime : 0;
        return Math.min(1f, (accumulated + now) / 4500f);
    }

    /** Restarts the current 4.5s cycle from zero. */
    public void reset() {
        // While stopped, only the stored time is cleared, so the next start posts the full delay.
        accumulated = 0;
        if (startTime >= 0) {
            clock.cancel(advanceTask);
            startTime = clock.now();
            clock.postDelayed(advanceTask, 4500L);
        }
    }

    public void setAttached(boolean v) {
        attached = v;
        updateTimer();
    }

    public void setItemCount(int c) {
        itemCount = c;
        updateTimer();
    }

    public void setPaused(boolean v) {
        paused = v;
        updateTimer();
    }

    public void setVisible(boolean v) {
        visible = v;
        updateTimer();
    }
}
