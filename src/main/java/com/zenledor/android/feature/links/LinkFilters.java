package com.zenledor.android.feature.links;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Derives dialog options and human labels from a {@link LinkSummary} (what the
 * current menu offers) and a {@link LinkFilterSelection} (what is checked). Display
 * text comes through {@link FilterLabels}.
 */
public abstract class LinkFilters {

    /** Label source supplied by the Android layer. */
    public interface FilterLabels {
        String dubLabel(LinkFilterSelection.DubType type);

        String foreignLabel();

        String iranLabel();

        String serverLabel(long id, String title);

        /** Label used for a value choice that has no label of its own. */
        String unknownLabel();
    }

    /** The filter dimensions, in row order. */
    public enum FilterType {
        DUB,
        RESOLUTION,
        QUALITY,
        SERVER
    }

    /** One selectable entry of a filter dialog. */
    public static final class FilterOption {
        public final String key;
        public final String label;
        public final int count;
        public final boolean selected;

        FilterOption(String key, String label, int count, boolean selected) {
            this.key = key;
            this.label = label;
            this.count = count;
            this.selected = selected;
        }
    }

    /** Number of currently checked values within one dimension. */
    public static int countFor(FilterType type, LinkFilterSelection selection) {
        // SERVER shares one count across regions and seasons because its dialog offers both kinds
        // of row.
        switch (type) {
            case DUB:
                return selection.dubs.size();
            case RESOLUTION:
                return selection.resolutions.size();
            case QUALITY:
                return selection.qualities.size();
            default:
                return selection.regions.size() + selection.seasons.size();
        }
    }

    /**
     * Human labels for every checked value, in row order — the inputs the
     * Android layer joins into the "selected filters" summary line.
     */
    public static List selectedOptions(LinkSummary summary, LinkFilterSelection selection, FilterLabels labels) {
        List out = new ArrayList();
        // Skips building every dimension's options when nothing is checked.
        if (selection.isEmpty()) {
            return out;
        }

        // A checked value that the summary no longer offers has no option, so it never reaches the
        // summary line.
        for (FilterType type : FilterType.values()) {
            for (FilterOption option : (List<FilterOption>) optionsFor(type, summary, selection, labels)) {
                if (option.selected) {
                    out.add(option.label);
                }
            }
        }

        return out;
    }

    /**
     * Builds the selection a filter dialog reports back. {@code keys} use the
     * encoding produced by {@link #optionsFor}: enum names for dubs,
     * {@code r<value>}/{@code q<value>} for the value dimensions,
     * {@code g:<REGION>} for server regions and {@code s<id>} for seasons.
     */
    public static LinkFilterSelection applySelection(FilterType type, Set keys, LinkFilterSelection base) {
        switch (type) {
            case DUB: {
                Set dubs = EnumSet.noneOf(LinkFilterSelection.DubType.class);
                // valueOf throws IllegalArgumentException for a key that is not a DubType name.
                for (String key : (Set<String>) keys) {
                    dubs.add(LinkFilterSelection.DubType.valueOf(key));
                }
                return base.withDubs(dubs);
            }
            case RESOLUTION:
                // Only the chosen dimension is replaced; every other dimension carries over from
                // base.
                return base.withResolutions(parseIds(keys, "r"));
            case QUALITY:
                return base.withQualities(parseIds(keys, "q"));
            default: {
                Set regions = EnumSet.noneOf(LinkFilterSelection.ServerRegion.class);
                Set seasons = new HashSet();
                // Keys with neither prefix are ignored. A malformed suffix throws from valueOf or
                // Long.parseLong.
                for (String key : (Set<String>) keys) {
                    if (key.startsWith("g:")) {
                        regions.add(LinkFilterSelection.ServerRegion.valueOf(key.substring(2)));
                    } else if (key.startsWith("s")) {
                        seasons.add(Long.parseLong(key.substring(1)));
                    }
                }

                // Both server parts are replaced together, so unchecking every row clears regions
                // and seasons alike.
                return base.withRegions(regions).withSeasons(seasons);
            }
        }
    }

    /**
     * The rows a filter dialog should offer: present values in stable order,
     * each flagged with the count it contributes and whether it is currently
     * checked.
     */
    public static List optionsFor(FilterType type, LinkSummary summary, LinkFilterSelection selection, FilterLabels labels) {
        List out = new ArrayList();
        switch (type) {
            case DUB:
                for (LinkFilterSelection.DubType dub : LinkFilterSelection.DubType.values()) {
                    if (summary.dubs.contains(dub)) {
                        out.add(new FilterOption(dub.name(), labels.dubLabel(dub), dubCount(summary, dub), selection.dubs.contains(dub)));
                    }
                }
                break;

            case RESOLUTION:
                for (LinkSummary.ValueChoice value : (List<LinkSummary.ValueChoice>) summary.resolutions) {
                    // contains is checked with an Integer, matching the Integers that parseIds
                    // stores; a boxed value of another type would never match.
                    out.add(new FilterOption("r" + value.value, labelOrDefault(value, labels), value.count, selection.resolutions.contains(Integer.valueOf(value.value))));
                }
                break;

            case QUALITY:
                for (LinkSummary.ValueChoice value : (List<LinkSummary.ValueChoice>) summary.qualities) {
                    out.add(new FilterOption("q" + value.value, labelOrDefault(value, labels), value.count, selection.qualities.contains(Integer.valueOf(value.value))));
                }
                break;

            case SERVER:
                if (summary.hasIranServers) {
                    LinkFilterSelection.ServerRegion region = LinkFilterSelection.ServerRegion.IRAN;
                    // Region rows always carry a count of 0, unlike server rows.
                    out.add(new FilterOption("g:" + region, labels.iranLabel(), 0, selection.regions.contains(region)));
                }
                if (summary.hasForeignServers) {
                    LinkFilterSelection.ServerRegion region = LinkFilterSelection.ServerRegion.FOREIGN;
                    out.add(new FilterOption("g:" + region, labels.foreignLabel(), 0, selection.regions.contains(region)));
                }

                for (LinkSummary.EpisodeChoice server : summary.servers) {
                    // Seasons are looked up as Long, the type applySelection stores for "s" keys.
                    out.add(new FilterOption("s" + server.id, labels.serverLabel(server.id, server.title), server.count, selection.seasons.contains(Long.valueOf(server.id))));
                }
                break;
        }

        return out;
    }

    private static int dubCount(LinkSummary summary, LinkFilterSelection.DubType dub) {
        // A dub the summary never counted shows 0.
        Integer count = (Integer) summary.dubCounts.get(dub);
        return count == null ? 0 : count.intValue();
    }

    private static Set parseIds(Set keys, String keyPrefix) {
        Set ids = new HashSet();
        for (String key : (Set<String>) keys) {
            if (key.startsWith(keyPrefix)) {
                // A key with the prefix but a non-numeric rest throws NumberFormatException.
                ids.add(Integer.parseInt(key.substring(keyPrefix.length())));
            }
        }

        return ids;
    }

    private static String labelOrDefault(LinkSummary.ValueChoice value, FilterLabels labels) {
        // LinkSummary always gives value 0 an empty label, so that value always gets the unknown
        // label here.
        return value.label.isEmpty() ? labels.unknownLabel() : value.label;
    }

    /**
     * Whether a filter dimension is worth advertising: it offers more than one
     * option, or some of its values are already checked.
     */
    public static boolean hasOptions(FilterType type, LinkSummary summary, LinkFilterSelection selection, FilterLabels labels) {
        // A lone unchecked option is not advertised: one resolution offered and none checked gives
        // false. A dimension with a checked value stays visible so it can be cleared.
        return optionsFor(type, summary, selection, labels).size() > 1 || countFor(type, selection) > 0;
    }

}
