/*
 * Sends the user to the system screen for this app's notifications. It falls back to the app
 * details page when that screen is missing or the API level predates it. start catches
 * ActivityNotFoundException, so a missing settings activity never throws out of these methods.
 */
package push;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Opens the system settings where the user can allow this app's notifications.
 */
public final class NotificationSettings {

    private NotificationSettings() {
    }

    /** The app's notification settings (API 26+), else its details page. */
    public static void open(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            // Returning here requires a successful start. A missing notification-settings activity
            // falls through to the details page.
            if (start(activity, intent)) return;
        }
        openAppSettings(activity);
    }

    /** The app's details page, where its permissions are granted. */
    public static void openAppSettings(Activity activity) {
        // The result is ignored: if no activity handles the details page either, nothing opens.
        start(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    private static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException noSettings) {
            return false;
        }
    }
}
