/*
 * Holds one immutable settings row and finds which row of a list is selected, scanning from the
 * top so that the earliest selected row wins.
 */
package app.player.menu;

import java.util.List;

/**
 * One row of the player settings list. A row without an action is a section header.
 */
public final class SettingsItem {
    public final String title;
    public final String subtitle;
    public final boolean selected;
    public final Runnable action;

    public SettingsItem(String title, String subtitle, boolean selected, Runnable action) {
        this.title = title;
        this.subtitle = subtitle;
        this.selected = selected;
        this.action = action;
    }

    /**
     * Index of the first selected row; 0 when none is selected, -1 for an empty list.
     */
    public static int selectedIndexOf(List<SettingsItem> items) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected) {
                return i;
            }
        }
        // When no row is selected the first row is used. For example, three unselected rows give
        // 0; only an empty list gives -1.
        return items.isEmpty() ? -1 : 0;
    }
}
