/*
 * Decides which image URLs the full-screen viewer shows and which one opens first. It works from a
 * poster URL, a backdrop URL and the image the user tapped. Null, blank or marker-containing URLs
 * count as placeholders and are left out. buildSources returns null when the tapped image is
 * itself a placeholder. Otherwise it returns a read-only selection of at most two URLs, matching
 * label keys, and the index to open at.
 */
package com.zenledor.android.feature.details.gallery;

import app.details.rows.ImageKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Poster/backdrop selection logic for the image viewer. */
public abstract class PosterSources {

    /**
     * Result of buildSources: urls and labels are parallel read-only lists, and primaryIndex
     * points into urls.
     */
    public static final class SourceSelection {
        public final List<String> urls;
        public final int primaryIndex;
        public final List<String> labels;

        SourceSelection(List<String> urls, int primaryIndex, List<String> labels) {
            this.urls = Collections.unmodifiableList(urls);
            this.primaryIndex = primaryIndex;
            this.labels = Collections.unmodifiableList(labels);
        }
    }

    /**
     * Any URL containing one of these substrings counts as a placeholder.
     */
    private static final String[] PLACEHOLDERS = {
            "photo-coming-soon",
            "backdrup-coming-soon"
    };

    public static boolean isPlaceholder(String url) {
        if (url == null || url.trim().isEmpty()) {
            return true;
        }
        for (String marker : PLACEHOLDERS) {
            if (url.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the poster and backdrop URLs that are not placeholders.
     *
     * @return null when the image to open first is a placeholder
     */
    public static SourceSelection buildSources(String posterUrl, String backdropUrl,
                                               ImageKind entrySource,
                                               boolean skipPlaceholderCheck) {
        boolean hasPoster = !isPlaceholder(posterUrl);
        // With skipPlaceholderCheck the backdrop is dropped and the call is treated as opened from
        // the poster, so only posterUrl can appear.
        boolean hasBackdrop = !skipPlaceholderCheck && !isPlaceholder(backdropUrl);

        boolean openedFromPoster = entrySource == ImageKind.POSTER || skipPlaceholderCheck;

        if (openedFromPoster && !hasPoster) {
            return null;
        }
        if (!openedFromPoster && !hasBackdrop) {
            return null;
        }

        List<String> urls = new ArrayList<>(2);
        List<String> labels = new ArrayList<>(2);

        if (hasPoster) {
            urls.add(posterUrl);
            // In skip mode, a viewer entered from the backdrop still shows its single URL under
            // the backdrop label.
            labels.add(skipPlaceholderCheck && entrySource == ImageKind.BACKDROP
                    ? "details_backdrop"
                    : "details_poster");
        }
        if (hasBackdrop) {
            urls.add(backdropUrl);
            labels.add("details_backdrop");
        }

        // Example: both URLs real and opened from the backdrop gives urls of size 2 and
        // primaryIndex 1. If the poster is a placeholder, urls holds only the backdrop and
        // primaryIndex is 0.
        int primaryIndex;
        if (openedFromPoster) {
            primaryIndex = 0;
        } else {
            primaryIndex = urls.size() - 1; // backdrop entry — last index
        }
        return new SourceSelection(urls, primaryIndex, labels);
    }

}
