/*
 * Decides the requested screen orientation from the device type, a large-screen resource flag and
 * what the activity already requests. applyOrientation feeds these three into resolveRequested and
 * writes the result back only when it differs.
 */
package app.ui2;

import com.zenledor.android.R;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_BEHIND;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import container.AppContainer;
import entitlements.DeviceType;

public abstract class OrientationUtils {

    /**
     * Large screens get no fixed orientation; the others are held in portrait.
     */
    static int orientationFor(boolean isLargeScreen) {
        return isLargeScreen ? SCREEN_ORIENTATION_UNSPECIFIED : SCREEN_ORIENTATION_PORTRAIT;
    }

    // TV keeps "behind" as requested, everything else is forced to landscape
    static int resolveRequested(DeviceType deviceType, boolean isLargeScreen, int requested) {
        // Examples: on TV, PORTRAIT becomes LANDSCAPE while BEHIND stays; off TV, a small screen
        // requesting UNSPECIFIED becomes PORTRAIT, and a large screen requesting PORTRAIT becomes
        // UNSPECIFIED.
        return deviceType == DeviceType.TV
                ? (requested != SCREEN_ORIENTATION_BEHIND ? SCREEN_ORIENTATION_LANDSCAPE : requested)
                : fallbackOrientation(isLargeScreen, requested);
    }

    // only portrait or unspecified requests are replaced by the screen-size default
    static int fallbackOrientation(boolean isLargeScreen, int requested) {
        // Other requests, such as LANDSCAPE from the manifest, pass through unchanged.
        return requested == SCREEN_ORIENTATION_PORTRAIT || requested == SCREEN_ORIENTATION_UNSPECIFIED
                ? orientationFor(isLargeScreen)
                : requested;
    }

    public static int sensorOrientation(boolean isLargeScreen) {
        return orientationFor(isLargeScreen);
    }

    public static int deviceOrientation(DeviceType deviceType) {
        return deviceType == DeviceType.TV ? SCREEN_ORIENTATION_LANDSCAPE : userOrientation();
    }

    public static int userOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    public static int resolveOrientation(DeviceType deviceType, boolean isLargeScreen) {
        return deviceType == DeviceType.TV ? SCREEN_ORIENTATION_LANDSCAPE : sensorOrientation(isLargeScreen);
    }

    public static void applyOrientation(Activity a) {
        // The device type comes from the AppContainer singleton, so this must run after that
        // container can supply it.
        boolean isLargeScreen = a.getResources().getBoolean(R.bool.is_large_screen);
        int requested = a.getRequestedOrientation();
        int target = resolveRequested(AppContainer.getInstance().getDeviceType(), isLargeScreen, requested);
        // The orientation is only set when it changes, so no needless request is made.
        if (target != requested) {
            a.setRequestedOrientation(target);
        }
    }
}
