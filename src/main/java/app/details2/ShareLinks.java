package app.details2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Builds the public share URL for a watch page.
 *
 * <p>{@code https://{sharingHost}/share/movie/{slug}.html} for movies and
 * {@code https://{sharingHost}/share/series/{slug}.html} for series.
 */
public abstract class ShareLinks {

    /** Normalizes the host (strips any scheme/trailing slash); falls back to the default. */
    @NonNull
    private static String normalizeHost(@Nullable String host) {
        String h = (host == null ? "" : host.trim()).toLowerCase(Locale.ROOT);
        if (h.startsWith("https://")) {
            h = h.substring(8);
        } else if (h.startsWith("http://")) {
            h = h.substring(7);
        }
        while (h.endsWith("/")) {
            h = h.substring(0, h.length() - 1);
        }
        // Removes spaces left after a stripped scheme; an empty result falls back to the default
        // host.
        h = h.trim();
        return h.isEmpty() ? "share-host.example" : h;
    }

    /** Full share URL for movies (series=false) or series (series=true). */
    @NonNull
    public static String buildShareUrl(@Nullable String sharingHost, boolean isSeries, @NonNull String slug) {
        // The slug is appended as given, with no encoding.
        return "https://" + normalizeHost(sharingHost)
                + (isSeries ? "/share/series/" : "/share/movie/")
                + slug + ".html";
    }
}
