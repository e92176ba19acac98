/*
 * Holds the fixed, read-only list of root destinations that the bar and rail are built from, in
 * the order listed here.
 */
package navigation;

import com.zenledor.android.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The four phone root tabs, in bar order; the keys are the ones MainActivity accepts in
 * "open_tab" ("archive" is the movies tab, as Navigator.mapTabName maps it for TV).
 */
public final class NavDestinations {
    /**
     * The unmodifiable wrapper stops callers from reordering or extending the shared list. Every
     * entry passes the same drawable as both icon and selectedIcon, so the unselected and selected
     * icons are identical.
     */
    public static final List<NavDestination> ALL = Collections.unmodifiableList(Arrays.asList(
            new NavDestination("home", R.string.nav_home_label, R.drawable.ic_home_house, R.drawable.ic_home_house),
            new NavDestination("genres", R.string.genres, R.drawable.ic_nav_genres, R.drawable.ic_nav_genres),
            new NavDestination("archive", R.string.movies, R.drawable.ic_nav_movies, R.drawable.ic_nav_movies),
            new NavDestination("profile", R.string.profile, R.drawable.ic_nav_profile, R.drawable.ic_nav_profile)));

    private NavDestinations() {
    }
}
