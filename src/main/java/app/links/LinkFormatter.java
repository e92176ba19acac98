package app.links;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Static formatting helpers for link rows: the display duration
 * ({@link #formatDuration}), the quality-tag summary line
 * ({@link #buildSummary}), and release-tag visibility ({@link #filterVisibleTags}).
 */
public abstract class LinkFormatter {

    /**
     * Appends {@code value} to the summary line, joining it to the preceding
     * fragment with a {@code " · "} separator. Skips blank values so the line never
     * carries a trailing or doubled separator.
     *
     * @param summary the line under construction
     * @param value   a caller-trimmed fragment; appended unchanged
     */
    private static void appendPart(@NonNull StringBuilder summary, @NonNull String value) {
        // Only an empty string is skipped; callers trim first so whitespace-only text does not add
        // a separator.
        if (value.isEmpty()) return;
        if (summary.length() > 0) summary.append(" · ");
        summary.append(value);
    }

    /**
     * Filters out the tech and neutral tags, keeping every other tag. Those tags
     * still appear in the summary line.
     *
     * @param tags the full tag list
     * @return an unmodifiable, order-preserved list of only the visible tags
     */
    @NonNull
    public static List<ReleaseTags.Tag> filterVisibleTags(@NonNull List<ReleaseTags.Tag> tags) {
        // The list starts with room for 2 tags but grows with the input.
        List<ReleaseTags.Tag> visible = new ArrayList<>(2);
        for (ReleaseTags.Tag tag : tags) {
            if (tag.kind != ReleaseTags.TagKind.TECH && tag.kind != ReleaseTags.TagKind.NEUTRAL) {
                visible.add(tag);
            }
        }
        return Collections.unmodifiableList(visible);
    }

    /**
     * Formats a millisecond playhead position for display: {@code M:SS} under an
     * hour, {@code H:MM:SS} at or above it (never a leading zero-padded hour). A
     * negative input clamps to {@code 0:00}.
     *
     * @param millis elapsed time in milliseconds (clamped at 0)
     * @return the formatted timestamp; {@code "0:00"} for 0 / negative input
     */
    @NonNull
    public static String formatDuration(long millis) {
        // Division truncates toward zero, so -500 ms becomes 0 and 3,725,000 ms is 3725 s, shown
        // as 1:02:05.
        long totalSeconds = Math.max(0, millis / 1000);
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        // Locale.US keeps ASCII digits whatever the device locale.
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Builds the quality-summary line from a link and its tags. The tech tags
     * (space-joined) and the last neutral tag are read from {@code tags} and listed
     * in {@code quality | tech | neutral | size} order, joined with {@code " · "} —
     * blank segments and the {@code "-"} unknown-size placeholder are dropped.
     *
     * @param link the item providing quality and size
     * @param tags the full tag list (not modified)
     * @return the summary line, or an empty string when nothing applies
     */
    @NonNull
    public static String buildSummary(@NonNull LinkItem link, @NonNull List<ReleaseTags.Tag> tags) {
        String tech = "";
        String neutral = "";
        for (ReleaseTags.Tag tag : tags) {
            if (tag.kind == ReleaseTags.TagKind.TECH) {
                // Tech tags are space-joined in list order, while a later neutral tag overwrites
                // an earlier one.
                tech = tech.isEmpty() ? tag.label : tech + ' ' + tag.label;
            } else if (tag.kind == ReleaseTags.TagKind.NEUTRAL) {
                neutral = tag.label;
            }
        }
        // The builder's "-" unknown-size placeholder becomes empty and is then skipped by
        // appendPart.
        String size = "-".equals(link.size) ? "" : link.size.trim();

        StringBuilder summary = new StringBuilder();
        appendPart(summary, link.quality.trim());
        appendPart(summary, tech);
        appendPart(summary, neutral);
        appendPart(summary, size);
        return summary.length() == 0 ? "" : summary.toString();
    }
}
