package com.zenledor.android.feature.tv;

import com.zenledor.android.R;
import app.settings.DevicesFragment;
import app.settings.InboxFragment;
import app.settings.ProfileFragment;
import app.settings.TvSettingsFragment;
import app.tvgrid.GridKind;
import app.tvgrid.TvGridFragment;
import app.ui.common.MenuItem;
import app.ui.common.NavItems;
import com.zenledor.android.feature.tv.search.TvSearchFragment;
import home.HomeFragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps navigation tab keys to the fragments hosted by the TV screen.
 *
 * <p><b>Aliases.</b> Some tabs have no menu item of their own (Watch History,
 * Device Management and Notifications) — {@link #ALIASES} records each alias's
 * parent tab, whose menu item is highlighted for it.
 */
abstract class TabRouter {

    /** Alias tab keys mapped to their parent tab. */
    private static final Map<String, String> ALIASES = new LinkedHashMap<>();

    /** Fragment factories by tab key. */
    private static final Map<String, FragmentFactory> FACTORIES = new HashMap<>();

    static {
        // Lookups are by key only, so HashMap order is irrelevant. A key with no entry here gets a
        // TvTitleFragment placeholder.
        TabRouter.FACTORIES.put("home", bundle -> TabRouter.newHomeFragment(bundle));
        TabRouter.FACTORIES.put("search", bundle -> TabRouter.newSearchFragment(bundle));
        TabRouter.FACTORIES.put("movies", bundle -> TabRouter.newMoviesFragment(bundle));
        TabRouter.FACTORIES.put("series", bundle -> TabRouter.newSeriesFragment(bundle));
        TabRouter.FACTORIES.put("genres", bundle -> TabRouter.newGenresFragment(bundle));
        TabRouter.FACTORIES.put("favorites", bundle -> TabRouter.newFavoritesFragment(bundle));

        // Aliases — each records the parent tab whose menu item stays highlighted.
        TabRouter.ALIASES.put("history", "profile");
        TabRouter.FACTORIES.put("history", bundle -> TabRouter.newHistoryFragment(bundle));

        // Insertion order into ALIASES (history, devices, notifications) sets the order in which
        // getTabKeys appends them.
        TabRouter.ALIASES.put("devices", "profile");

        TabRouter.ALIASES.put("notifications", "profile");

        TabRouter.FACTORIES.put("profile", bundle -> TabRouter.newProfileFragment(bundle));
        TabRouter.FACTORIES.put("settings", bundle -> TabRouter.newSettingsFragment(bundle));
        TabRouter.FACTORIES.put("devices", bundle -> TabRouter.newDevicesFragment(bundle));
        TabRouter.FACTORIES.put("notifications", bundle -> TabRouter.newNotificationsFragment(bundle));

    }

    /**
     * Resolves a tab to the tab it is highlighted under.
     *
     * @param tab The requested tab key (possibly an alias, e.g. {@code "history"}).
     * @return The parent tab for an alias, or {@code tab} unchanged otherwise.
     */
    static String resolveAlias(final String tab) {
        // A non-alias key, null included, comes back unchanged.
        final String parent = TabRouter.ALIASES.get(tab);
        return parent != null ? parent : tab;
    }

    /**
     * Reports which tab to restore.
     *
     * @param tab         The tab key (possibly an alias such as {@code "history"}).
     * @param parentTab   The tab that must be an alias for a result.
     * @param fallbackTab The tab to use when {@code tab} is itself an alias.
     * @return {@code null} when {@code parentTab} is not an alias; otherwise
     *         {@code fallbackTab} when {@code tab} is an alias, else {@code tab}.
     */
    static String resolveTab(final String tab, final String parentTab, final String fallbackTab) {
        // For example, ("history", "devices", "home") gives "home", ("movies", "devices", "home")
        // gives "movies", and any call with parentTab "profile" gives null.
        if (!TabRouter.isAlias(parentTab)) {
            return null;
        }
        return TabRouter.isAlias(tab) ? fallbackTab : tab;
    }

    /**
     * The tab to use for an alias.
     *
     * @param tab       The alias tab key, e.g. {@code "history"}.
     * @param preferred The tab to use when it is a known, non-alias tab.
     * @return {@code null} when {@code tab} is not an alias; otherwise {@code preferred}
     *         when it is a known, non-alias tab, else the alias's parent tab.
     */
    static String getFallbackTab(final String tab, final String preferred) {
        // For example, ("history", "devices") gives "profile" because "devices" is itself an
        // alias, ("history", null) gives "profile", and a non-alias tab gives null whatever
        // preferred is.
        final String fallback = TabRouter.ALIASES.get(tab);
        if (fallback == null)
            return null;
        if (preferred != null && TabRouter.isKnownTab(preferred) && !TabRouter.isAlias(preferred))
            return preferred;
        return fallback;
    }

    /**
     * Resolves a tab to the fragment hosted by the TV root.
     *
     * @param tab    The tab key.
     * @param args   Launch arguments retained by fragments that consume them.
     * @return The fragment for the tab, or a title placeholder for a tab without a factory.
     */
    static Fragment createFragment(final String tab, final Bundle args) {
        // A factory takes precedence over the menu item of the same key.
        final FragmentFactory factory = TabRouter.FACTORIES.get(tab);
        if (factory != null) {
            return factory.create(args);
        }
        // No factory: show a title placeholder for the tab's menu item.
        final MenuItem item = NavItems.findItemByKey(tab);
        // A key with neither a factory nor a menu item still gets the generic placeholder rather
        // than failing.
        return TvTitleFragment.newInstance(item != null ? item.labelRes : R.string.tv_section_placeholder);
    }

    /**
     * Returns every tab the TV navigation supports, menu items and aliases alike.
     *
     * @return An unmodifiable, ordered list of tab keys.
     */
    static List<String> getTabKeys() {
        final List<String> keys = new ArrayList<>(NavItems.getItemKeys());
        // Aliases are appended after the menu keys. A key that is both a menu item and an alias
        // appears twice.
        keys.addAll(TabRouter.ALIASES.keySet());
        return Collections.unmodifiableList(keys);
    }

    /**
     * @param tab The tab key.
     * @return {@code true} when {@code tab} is an alias.
     */
    static boolean isAlias(final String tab) {
        // A null tab is treated as not an alias.
        return tab != null && TabRouter.ALIASES.containsKey(tab);
    }

    /**
     * @param tab The tab key.
     * @return {@code true} when {@code tab} is a menu item or alias the TV shell routes.
     */
    static boolean isKnownTab(final String tab) {
        // A tab is known if it is a menu item or an alias. Having a factory alone does not make it
        // known.
        return tab != null
                && (NavItems.findItemByKey(tab) != null || TabRouter.ALIASES.containsKey(tab));
    }


    /**
     * args is unused here and in the other non-grid factories; only the TvGridFragment factories
     * forward it.
     */
    private static Fragment newHomeFragment(final Bundle args) {
        return new HomeFragment();
    }

    private static Fragment newSearchFragment(final Bundle args) {
        return new TvSearchFragment();
    }

    private static Fragment newMoviesFragment(final Bundle args) {
        return TvGridFragment.newInstance(GridKind.MOVIES, args);
    }

    private static Fragment newSeriesFragment(final Bundle args) {
        return TvGridFragment.newInstance(GridKind.SERIES, args);
    }

    private static Fragment newGenresFragment(final Bundle args) {
        return TvGridFragment.newInstance(GridKind.GENRES, args);
    }

    private static Fragment newFavoritesFragment(final Bundle args) {
        return TvGridFragment.newInstance(GridKind.FAVORITES, args);
    }

    private static Fragment newHistoryFragment(final Bundle args) {
        return TvGridFragment.newInstance(GridKind.HISTORY, args);
    }

    private static Fragment newProfileFragment(final Bundle args) {
        return new ProfileFragment();
    }

    private static Fragment newSettingsFragment(final Bundle args) {
        return new TvSettingsFragment();
    }

    private static Fragment newDevicesFragment(final Bundle args) {
        return new DevicesFragment();
    }

    private static Fragment newNotificationsFragment(final Bundle args) {
        return new InboxFragment();
    }

    /** Creates the fragment for a tab. */
    interface FragmentFactory {
        Fragment create(Bundle args);
    }
}
