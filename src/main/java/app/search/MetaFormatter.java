/*
 * Joins a type label, a release year and an IMDb rating into one line, adding separators only
 * between parts that are present.
 */
package app.search;

import app.browse.VideoMapper;

/** The meta line under a search result: type, year and IMDb rating, joined by a middle dot. */
public final class MetaFormatter {

    private MetaFormatter() {
    }

    /** Parts that are missing or unreadable are left out, with their separators. */
    public static String format(boolean isSeries, String release, String imdbRating,
                                String seriesLabel, String movieLabel) {
        // The label seeds the builder, so an empty label makes the year the first part, with no
        // leading separator.
        StringBuilder sb = new StringBuilder(isSeries ? seriesLabel : movieLabel);
        append(sb, VideoMapper.parseYear(release));
        String rating = VideoMapper.parseRating(imdbRating);
        // An empty parsed rating drops the whole IMDb part. For example, label "Movie", year
        // "2019" and rating "7.4" give "Movie · 2019 · IMDb 7.4".
        append(sb, rating.isEmpty() ? "" : "IMDb " + rating);
        return sb.toString();
    }

    private static void append(StringBuilder sb, String part) {
        if (part == null || part.isEmpty()) return;
        if (sb.length() > 0) sb.append(" \u00b7 ");
        sb.append(part);
    }
}
