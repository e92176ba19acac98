/*
 * Runs only the last action posted within delayMs, on the main thread: each post removes the
 * still-pending action and restarts the delay.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

public final class Debouncer {

    private final long delayMs;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private Runnable pending;

    public Debouncer(long delayMs) {
        this.delayMs = delayMs;
    }

    public void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    public void post(Runnable action) {
        cancel();
        pending = action;
        handler.postDelayed(action, delayMs);
    }
}
