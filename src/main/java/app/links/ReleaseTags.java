package app.links;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Decides which badges a release gets: its audio, its subtitles, known
 * technical tokens and the rest of its description
 *
 */
public abstract class ReleaseTags {

    /**
     * Property of a release
     */
    public enum TagKind {

        ORIGINAL,

        DUB,

        DUB_AUDIO,

        SOFTSUB,

        HARDSUB,

        /**One of the tokens in {@link #TECH_PATTERNS}*/
        TECH,

        /**The rest of the description*/
        NEUTRAL
    }

    /**
     * A label to put on a release
     */
    public static final class Tag {

        /**Kind of the tag*/
        public final TagKind kind;

        /**Text of the tag, empty to use the default label of the kind*/
        public final String label;

        Tag(final TagKind kind, final String label) {
            this.kind = kind;
            this.label = label;
        }
    }

    // Technical tokens and their labels
    private static final String[][] TECH_PATTERNS = {
            { "(?<![a-z0-9])hdr10\\+(?![a-z0-9])", "HDR10+" }, // HDR10+
            { "(?<![a-z0-9])hdr(10)?(?![a-z0-9+])", "HDR" }, // HDR
            { "(?<![a-z0-9])(dolby[ .]?vision|dovi|dv)(?![a-z0-9])", "DV" }, // Dolby Vision
            { "(?<![a-z0-9])10[ -]?bit(?![a-z0-9])", "10bit" }, // 10 bit
            { "(?<![a-z0-9])(x265|h\\.?265|hevc)(?![a-z0-9])", "x265" }, // x265, h265, h.265, hevc
            { "(?<![a-z0-9])atmos(?![a-z0-9])", "Atmos" }, // Atmos
    };

    /**
     * Compiled once, index-aligned with TECH_PATTERNS.
     */
    private static final Pattern[] compiledPatterns = new Pattern[TECH_PATTERNS.length];
    static {
        for (int i = 0; i < TECH_PATTERNS.length; i++) {
            compiledPatterns[i] = Pattern.compile(TECH_PATTERNS[i][0], Pattern.CASE_INSENSITIVE);
        }
    }

    // Separators between the parts of a description. Single '.' and '+' are
    // not separators
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile("\\s+[-–/]+\\s+|\\s*[|·,]+\\s*|\\s{2,}");

    /**
     * Strips runs of separator characters at either end, e.g. "- Rus /" becomes "Rus".
     */
    private static final Pattern EDGE_PATTERN = Pattern.compile("^[-–/|·, ]+|[-–/|·, ]+$");

    /**
     * Splits a text at its separators, trims separator characters off each
     * part and joins the non-empty parts
     *
     * @param label a description with the {@link #TECH_PATTERNS} tokens removed
     * @return the parts separated by a {@code ·}
     */
    private static String cleanLabel(final String label) {
        final StringBuilder cleaned = new StringBuilder();
        // Example: "WEB-DL  |  Rus / Eng" gives "WEB-DL · Rus · Eng"; the dash in WEB-DL has no
        // spaces around it, so it stays.
        for (final String part : SEPARATOR_PATTERN.split(label)) {
            final String name = EDGE_PATTERN.matcher(part).replaceAll("");
            if (name.isEmpty()) {
                continue;
            }
            if (cleaned.length() > 0) {
                cleaned.append(" · ");
            }
            cleaned.append(name);
        }
        return cleaned.toString();
    }

    /**
     * Badges for a release
     *
     * @param link a release
     * @return an unmodifiable list of tags
     */
    public static List<Tag> buildTags(final LinkItem link) {
        final List<Tag> tags = new ArrayList<>();
        // The first tag is always exactly one of DUB_AUDIO, DUB or ORIGINAL, with dubAudio taking
        // precedence.
        tags.add(link.dubAudio? new Tag(TagKind.DUB_AUDIO, "") : link.dubbed? new Tag(TagKind.DUB, "") : new Tag(TagKind.ORIGINAL, ""));
        // At most one subtitle tag; hardsub wins over softsub.
        if (link.hardsub) {
            tags.add(new Tag(TagKind.HARDSUB, ""));
        } else if (link.softsub) {
            tags.add(new Tag(TagKind.SOFTSUB, ""));
        }
        // quality and description are searched together, only the description is kept for the neutral tag
        String remainder = link.description;
        // Locale.US keeps the lowercasing independent of the device locale.
        String source = (link.quality + " " + link.description).toLowerCase(Locale.US);
        for (int i = 0; i < TECH_PATTERNS.length; i++) {
            // Order matters: hdr10+ is tested before hdr, and each match is blanked so later
            // patterns can't reuse it. For example, "HDR10+ HEVC" yields only HDR10+ and x265.
            if (compiledPatterns[i].matcher(source).find()) {
                tags.add(new Tag(TagKind.TECH, TECH_PATTERNS[i][1]));
                source = compiledPatterns[i].matcher(source).replaceAll(" ");
                // remainder keeps its original case; the patterns still match it because they are
                // case-insensitive.
                remainder = compiledPatterns[i].matcher(remainder).replaceAll(" ");
            }
        }
        final String neutral = cleanLabel(remainder);
        if (!neutral.isEmpty()) {
            tags.add(new Tag(TagKind.NEUTRAL, neutral));
        }
        return Collections.unmodifiableList(tags);
    }
}
