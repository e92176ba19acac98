/*
 * Converts between a media type plus a numeric id and a compact key, "m:" for movies and "s:" for
 * series, and reads the type or the id back out of such a key. Both building and parsing require
 * an id of 1 to 12 digits, so a key built here always passes the parsing check.
 */
package app.tv.handoff;

import androidx.annotation.Nullable;

/** Builds and parses media keys of the form "m:&lt;id&gt;" (movie) or "s:&lt;id&gt;" (series). */
public abstract class HandoffMediaKeys {

    @Nullable
    public static String buildMediaKey(@Nullable String mediaType, @Nullable String mediaId) {
        if (mediaId == null || !mediaId.matches("[0-9]{1,12}")) return null;
        if ("movie".equals(mediaType)) {
            return "m:" + mediaId;
        }
        if ("tvseries".equals(mediaType)
                || "series".equals(mediaType)) {
            return "s:" + mediaId;
        }
        return null;
    }

    @Nullable
    public static String mediaTypeFromKey(@Nullable String mediaKey) {
        if (!isValidKey(mediaKey)) return null;
        // Only 'm' or 's' can reach this point, so an "s:" key built from "series" reads back as
        // "tvseries".
        return mediaKey.charAt(0) == 'm'
                ? "movie"
                : "tvseries";
    }

    @Nullable
    public static String mediaIdFromKey(@Nullable String mediaKey) {
        return isValidKey(mediaKey) ? mediaKey.substring(2) : null;
    }

    private static boolean isValidKey(@Nullable String mediaKey) {
        return mediaKey != null && mediaKey.matches("[ms]:[0-9]{1,12}");
    }
}
