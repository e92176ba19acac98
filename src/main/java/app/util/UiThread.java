/*
 * Both methods go through one Handler on the main looper, created when the class is first loaded.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread.
 */
public final class UiThread {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UiThread() {
    }

    /**
     * Queues the task on the main thread, even when called from it.
     */
    public static void post(Runnable task) {
        MAIN.post(task);
    }

    /**
     * Runs the task at once when already on the main thread, else queues it there.
     */
    public static void runOnMain(Runnable task) {
        // A thread without a looper gets null here, so it always posts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }
}
