/*
 * Decides at run time whether the app runs on a TV or on a phone or tablet, using the UI mode
 * service and the leanback system feature.
 */
package entitlements;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * The kind of device the app runs on; TV builds its own screens and hands some jobs to a phone.
 */
public enum DeviceType {
    /** Phone or tablet: the "app" client of the device list. */
    APP,
    TV;

    /** TV when the system runs in television mode or offers the leanback feature. */
    public static DeviceType of(Context context) {
        UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not television, which leaves the leanback feature as
        // the only test.
        boolean television = uiMode != null
                && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        PackageManager pm = context.getPackageManager();
        if (television || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return TV;
        }
        return APP;
    }
}
