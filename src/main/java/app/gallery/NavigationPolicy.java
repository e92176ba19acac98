/*
 * Gallery rules: arrow-key paging, download visibility by entitlement, and key navigation only on
 * TV.
 */
package app.gallery;

import app.focus.KeyAction;
import entitlements.DeviceType;
import entitlements.Entitlements;

/** What the gallery allows: remote-key paging on TV, and saving images where downloads are. */
public final class NavigationPolicy {

    private NavigationPolicy() {
    }

    /**
     * The page a left/right key leads to, or -1 when it leads nowhere. In right-to-left layouts
     * LEFT moves forward and RIGHT moves back.
     */
    public static int pageForKey(KeyAction action, int current, int pageCount, boolean rtl) {
        int step;
        if (action == KeyAction.RIGHT) {
            step = rtl ? -1 : 1;
        } else if (action == KeyAction.LEFT) {
            step = rtl ? 1 : -1;
        } else {
            return -1;
        }
        int target = current + step;
        // Example: with rtl true, RIGHT on page 0 gives target -1, which is out of range, so -1.
        // In left-to-right layouts RIGHT on the last page also gives -1, since target equals
        // pageCount.
        return target >= 0 && target < pageCount ? target : -1;
    }

    public static boolean isDownloadVisible(Entitlements entitlements) {
        // Saving images is offered only while the DOWNLOADS feature is enabled.
        return entitlements.isEnabled(Entitlements.Feature.DOWNLOADS);
    }

    public static boolean isKeyNavigationEnabled(DeviceType deviceType) {
        return deviceType == DeviceType.TV;
    }
}
