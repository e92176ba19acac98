/*
 * Plain immutable holder: key tells entries apart, and iconRes and labelRes are Android resource
 * ids that callers resolve.
 */
package app.ui.common;

/**
 * One entry of the navigation menu: its key, icon and label.
 */
public final class MenuItem {

    public final String key;
    public final int iconRes;
    public final int labelRes;

    public MenuItem(String key, int iconRes, int labelRes) {
        this.key = key;
        this.iconRes = iconRes;
        this.labelRes = labelRes;
    }
}
