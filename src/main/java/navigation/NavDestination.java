/*
 * Immutable value holder for one root destination. NavDestinations builds the fixed list, and
 * callers read the public final fields directly; label and both icons are resource ids.
 */
package navigation;

/**
 * One root destination of the navigation bar and rail: its key (also the tab key and fragment
 * tag), its label string and its icons when unselected and selected.
 */
public final class NavDestination {
    public final String key;
    public final int label;
    public final int icon;
    public final int selectedIcon;

    public NavDestination(String key, int label, int icon, int selectedIcon) {
        this.key = key;
        this.label = label;
        this.icon = icon;
        this.selectedIcon = selectedIcon;
    }
}
