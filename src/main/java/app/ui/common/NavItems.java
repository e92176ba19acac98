/*
 * Holds a fixed, unmodifiable list of the navigation menu entries, each with a key, an icon and a
 * label resource. It offers a lookup by key and a list of the keys in menu order.
 */
package app.ui.common;

import com.zenledor.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class NavItems {

    /** Every navigation item, in menu order. */
    public static final List ITEMS =
            Collections.unmodifiableList(Arrays.asList(
                    new MenuItem("search", R.drawable.ic_search_icon,
                            R.string.action_search),
                    new MenuItem("home", R.drawable.ic_home_house,
                            R.string.nav_home_label),
                    new MenuItem("movies", R.drawable.ic_nav_movies,
                            R.string.movies),
                    new MenuItem("series", R.drawable.ic_nav_series,
                            R.string.series),
                    new MenuItem("genres", R.drawable.ic_nav_genres,
                            R.string.genres),
                    new MenuItem("favorites", R.drawable.ic_nav_favorites,
                            R.string.nav_favorites_label),
                    new MenuItem("profile", R.drawable.ic_nav_profile,
                            R.string.profile),
                    new MenuItem("settings", R.drawable.ic_nav_settings,
                            R.string.settings)));

    /** Returns the menu item with the given key, or null if unknown. */
    public static MenuItem findItemByKey(String key) {
        // A null key returns null instead of failing on equals.
        if (key == null) {
            return null;
        }
        for (MenuItem item : (List<MenuItem>) ITEMS) {
            // A linear scan that returns the first item whose key matches, or null when none does.
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    /** Returns all item keys, in menu order. */
    public static List getItemKeys() {
        // A new list is built on each call, so changing it does not affect ITEMS.
        List keys = new ArrayList<>();
        for (MenuItem item : (List<MenuItem>) ITEMS) {
            keys.add(item.key);
        }
        return keys;
    }
}
