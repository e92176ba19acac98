/*
 * Builds the display title and ordered detail parts for a subtitle track from a raw name, quality,
 * dub flag and format. The factory trims its inputs, removes a matching extension from device
 * files and returns an unmodifiable parts list in the order quality, dub mark, format.
 */
package app.player.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Title and detail parts of a subtitle row: the track name as title, then the quality, a dub
 * mark and the file format as parts.
 */
final class TrackLabels {
    final String title;
    final List<String> parts;

    private TrackLabels(String title, List<String> parts) {
        this.title = title;
        this.parts = parts;
    }

    /**
     * @param name    the track or file name; for a local file the extension is dropped
     * @param quality the release quality, may be null
     * @param dubbed  true for subtitles made for a dubbed release
     * @param format  the file format or extension, may be null
     * @param local   true for a file picked on the device
     */
    static TrackLabels create(String name, String quality, boolean dubbed, String format, boolean local) {
        String title = name == null ? "" : name.trim();
        // Only local files lose the extension, and only when the trimmed name ends with a dot plus
        // the format exactly as given, untrimmed and case-sensitive. For example, "movie.srt" with
        // "srt" becomes "movie", but with "SRT" it stays as it is.
        if (local && format != null && !format.isEmpty() && title.endsWith("." + format)) {
            title = title.substring(0, title.length() - format.length() - 1);
        }
        List<String> parts = new ArrayList<>();
        // Blank or whitespace-only quality adds no part, so parts can be empty. Parts are stored
        // trimmed.
        if (quality != null && !quality.trim().isEmpty()) {
            parts.add(quality.trim());
        }
        if (dubbed) {
            parts.add("DUB");
        }
        if (format != null && !format.trim().isEmpty()) {
            // Locale.US keeps upper-casing independent of the device language, so "srt" always
            // becomes "SRT".
            parts.add(format.trim().toUpperCase(Locale.US));
        }
        return new TrackLabels(title, Collections.unmodifiableList(parts));
    }
}
