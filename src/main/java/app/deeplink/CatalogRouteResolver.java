/*
 * Picks the catalog filter for a "series", "genre" or "country" link. A numeric code selects a
 * single genre or country on top of the default BrowseQuery; the returned kind is always null.
 */
package app.deeplink;

import app.browse.BrowseQuery;

import java.util.Collections;
import java.util.Locale;

public abstract class CatalogRouteResolver {

    public static final class CatalogRoute {
        public final String kind;
        public final BrowseQuery filter;

        CatalogRoute(String kind, BrowseQuery filter) {
            this.kind = kind;
            this.filter = filter;
        }
    }

    public static CatalogRoute routeFor(String type, String code) {
        // The type is compared without case, and "series" ignores the code entirely, giving type
        // "series" sorted by "updated".
        String key = type.toLowerCase(Locale.ROOT);
        if ("series".equals(key)) {
            return new CatalogRoute(null, buildFilter("series", "updated"));
        }
        // The code is parsed once and serves as either the genre id or the country id, depending
        // on the type.
        Integer genreId = parseGenreId(code);
        if (genreId != null && "genre".equals(key)) {
            return new CatalogRoute(null, BrowseQuery.defaultFilter().toBuilder()
                    .setGenres(Collections.singletonList(genreId))
                    .build());
        }
        if (genreId != null && "country".equals(key)) {
            return new CatalogRoute(null, BrowseQuery.defaultFilter().toBuilder()
                    .setCountries(Collections.singletonList(genreId))
                    .build());
        }
        // Fallback for a non-numeric code or any other type: for example ("genre", "abc") gives
        // movies sorted by "added".
        return new CatalogRoute(null, buildFilter("movie", "added"));
    }

    /**
     * Surrounding whitespace is trimmed, so " 12 " gives 12; null or non-numeric text gives null
     * instead of an exception.
     */
    private static Integer parseGenreId(String code) {
        if (code == null) {
            return null;
        }
        try {
            return Integer.valueOf(code.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static BrowseQuery buildFilter(String type, String sort) {
        return BrowseQuery.defaultFilter().toBuilder().setType(type).setSort(sort).build();
    }
}
