/*
 * Runs the given permission request only while the activity is alive, and otherwise calls
 * onDenied, so the caller's flow always ends in exactly one of the two.
 */
package helpers;

import android.app.Activity;

/**
 * Starts a runtime permission request for a screen that is still alive; a finishing screen counts
 * as a refusal.
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    public static void requestPermission(Activity activity, Runnable request, Runnable onDenied) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            onDenied.run();
        } else {
            request.run();
        }
    }
}
