/*
 * Stateless static helper with no instances. The retry callback runs synchronously on the caller's
 * thread, and when the settings screen does open it is not run at all, so retrying is then left to
 * the user.
 */
package app.connectivity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;

import app.util.NetworkUtil;

/**
 * The splash screen's "check connection" action: with a network it retries at once, without one
 * it opens the system's network settings, so the user can connect and retry.
 */
public final class ConnectionChecker {

    private ConnectionChecker() {
    }

    public static void check(Activity activity, Runnable retry) {
        if (NetworkUtil.isNetworkConnected(activity)) {
            retry.run();
            return;
        }
        try {
            // After this screen opens, nothing here runs retry; returning from settings triggers
            // nothing in this class.
            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        } catch (ActivityNotFoundException e) {
            // No settings screen (some TV devices): retrying is all that is left.
            retry.run();
        }
    }
}
