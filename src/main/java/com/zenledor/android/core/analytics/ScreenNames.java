/*
 * Maps Android activity class names and in-app route names to analytics screen names, using two
 * lookup tables filled once in the static initializer. Several activities share one screen name,
 * such as the phone and TV details screens, and any name missing from a table is reported as
 * "other".
 */
package com.zenledor.android.core.analytics;

import java.util.HashMap;
import java.util.Map;

abstract class ScreenNames {

    /**
     * Raw maps that are written only in the static block below; the readers cast each value back
     * to String.
     */
    private static final Map SCREEN_BY_ACTIVITY = new HashMap();
    private static final Map SCREEN_BY_ROUTE = new HashMap();

    /**
     * Returns null rather than "other" for the two main activities, so callers must handle a null
     * result.
     */
    static String screenForActivity(String activityName) {
        if ("MainActivity".equals(activityName) || "TvMainActivity".equals(activityName)) {
            return null;
        }
        // A null or unknown name misses the HashMap and falls back to "other"; for example
        // "FooActivity" gives "other".
        String mapped = (String) SCREEN_BY_ACTIVITY.get(activityName);
        return mapped != null ? mapped : "other";
    }

    /**
     * Route names are matched exactly and case-sensitively, so "Home" gives "other".
     */
    static String screenForRoute(String route) {
        String mapped = (String) SCREEN_BY_ROUTE.get(route);
        return mapped != null ? mapped : "other";
    }

    static {
        // Each row is {activity simple name, screen name}. A repeated activity in a later row
        // would overwrite the earlier one in the put loop.
        String[][] activityMap =
                new String[][] {
                    {"SplashScreenActivity", "splash"},
                    {"LoadingScreenActivity", "splash"},
                    {"DetailsActivity", "details"},
                    {"LinksActivity", "links"},
                    {"WatchActivity", "player"},
                    {"CatalogActivity", "catalog_list"},
                    {"SearchActivity", "search"},
                    {"DownloadsActivity", "downloads"},
                    {"ProfileActivity", "profile"},
                    {"SettingsActivity", "settings"},
                    {"PlansActivity", "plans"},
                    {"PaymentReturnActivity", "plans"},
                    {"PurchasesActivity", "purchases"},
                    {"DevicesActivity", "devices"},
                    {"AffiliateActivity", "affiliate"},
                    {"SupportActivity", "support"},
                    {"LoginActivity", "login"},
                    {"FavoritesActivity", "watchlist"},
                    {"WatchHistoryActivity", "history"},
                    {"ContinueWatchingActivity", "history"},
                    {"UpdatePromptActivity", "update"},
                    {"ForcedUpdateActivity", "update"},
                    {"FreeGiftsActivity", "gifts"},
                    {"WebViewActivity", "webview"},
                    {"TvDetailsActivity", "details"},
                    {"TvLinksActivity", "links"},
                    {"PairLoginActivity", "login"},
                };

        for (String[] entry : activityMap) {
            SCREEN_BY_ACTIVITY.put(entry[0], entry[1]);
        }

        // The routes "archive", "movies" and "series" all report as "catalog", which differs from
        // the "catalog_list" used for CatalogActivity.
        SCREEN_BY_ROUTE.put("home", "home");
        SCREEN_BY_ROUTE.put("genres", "genres");
        SCREEN_BY_ROUTE.put("archive", "catalog");
        SCREEN_BY_ROUTE.put("profile", "profile");
        SCREEN_BY_ROUTE.put("movies", "catalog");
        SCREEN_BY_ROUTE.put("series", "catalog");
        SCREEN_BY_ROUTE.put("search", "search");
        SCREEN_BY_ROUTE.put("favorites", "watchlist");
        SCREEN_BY_ROUTE.put("settings", "settings");
        SCREEN_BY_ROUTE.put("history", "history");
        SCREEN_BY_ROUTE.put("devices", "devices");
        SCREEN_BY_ROUTE.put("notifications", "notifications");
    }
}
