/*
 * Filters link lists by audio type, resolution, quality and server, and rebuilds a saved filter
 * against what a summary currently offers. matchesFilter drives filterLinks, and getAudioType maps
 * each link's two dub flags to the filter's DubType. buildFilter copies only still-offered values
 * into a new selection built from LinkFilterSelection.EMPTY and reports the dropped numeric ones.
 */
package com.zenledor.android.feature.links;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.links.LinkItem;

/**
 * Applies a {@link LinkFilterSelection} filter to link lists: {@link #filterLinks},
 * {@link #getAudioType}, {@link #matchesFilter}, and {@link #buildFilter} (reconciles a
 * saved selection against a {@link LinkSummary}, dropping values it no longer offers).
 */
public abstract class LinkFilter {
    /** Returns the filtered list, or {@code links} itself when the filter is empty. */
    public static List<LinkItem> filterLinks(@NonNull List<LinkItem> links,
                                             @NonNull LinkFilterSelection filter) {
        if (filter.isEmpty()) return links;
        List<LinkItem> out = new ArrayList<>(links.size());
        for (LinkItem l : links) {
            if (matchesFilter(l, filter)) out.add(l);
        }
        return out;
    }

    public static LinkFilterSelection.DubType getAudioType(LinkItem link) {
        // dubAudio is checked first, so a link with both flags counts as DUB_AUDIO.
        if (link.dubAudio) {
            return LinkFilterSelection.DubType.DUB_AUDIO;
        }
        return link.dubbed ? LinkFilterSelection.DubType.PERSIAN_DUB : LinkFilterSelection.DubType.ORIGINAL;
    }

    public static boolean matchesFilter(@NonNull LinkItem link,
                                        @NonNull LinkFilterSelection filter) {
        // A dimension with an empty set places no limit. All dimensions must pass, but server ids
        // and regions need only one hit between them.
        if (!filter.dubs.isEmpty() && !filter.dubs.contains(getAudioType(link))) return false;
        if (!filter.resolutions.isEmpty() && !filter.resolutions.contains(link.resolutionId)) return false;
        if (!filter.qualities.isEmpty() && !filter.qualities.contains(link.qualityId)) return false;
        if (!filter.hasServerFilters()) return true;
        // Example: seasons {5} and regions {IRAN} admit a link on server 5 or on any Iranian
        // server, so an Iranian link on server 7 passes.
        return filter.seasons.contains(link.serverId)
                || filter.regions.contains(link.isIranian() ? LinkFilterSelection.ServerRegion.IRAN : LinkFilterSelection.ServerRegion.FOREIGN);
    }

    /**
     * Reconciles a saved selection against the summary, stripping any value the summary no
     * longer offers, and returns the cleaned selection along with the dropped resolution,
     * quality and server values as strings.
     */
    public static FilterResult buildFilter(@NonNull LinkFilterSelection saved,
                                                 @NonNull LinkSummary summary) {
        // Collects the dropped resolution, quality and server ids as text, in that order. Dropped
        // dubs and regions are left out of it.
        List<String> stale = new ArrayList<>();
        Set<LinkFilterSelection.DubType> dubs = EnumSet.noneOf(LinkFilterSelection.DubType.class);
        for (LinkFilterSelection.DubType d : saved.dubs) if (summary.dubs.contains(d)) dubs.add(d);
        Set<Integer> resolutions = retainKnown(saved.resolutions, summary.resolutions, stale);
        Set<Integer> qualities = retainKnown(saved.qualities, summary.qualities, stale);
        Set<LinkFilterSelection.ServerRegion> regions = EnumSet.noneOf(LinkFilterSelection.ServerRegion.class);
        for (LinkFilterSelection.ServerRegion r : saved.regions) {
            // A region survives only if the summary has servers of that kind.
            boolean has = r == LinkFilterSelection.ServerRegion.IRAN ? summary.hasIranServers : summary.hasForeignServers;
            if (has) regions.add(r);
        }
        Set<Long> availableSeasons = new HashSet<>();
        // The summary's server choices supply the ids that saved.seasons is checked against.
        for (LinkSummary.EpisodeChoice s : summary.servers) availableSeasons.add(s.id);
        Set<Long> seasons = new HashSet<>();
        for (Long id : saved.seasons) {
            if (availableSeasons.contains(id)) {
                seasons.add(id);
            } else {
                stale.add(String.valueOf(id));
            }
        }
        LinkFilterSelection clean = LinkFilterSelection.EMPTY
                .withDubs(dubs)
                .withResolutions(resolutions)
                .withQualities(qualities)
                .withRegions(regions)
                .withSeasons(seasons);
        return new FilterResult(clean, stale);
    }

    public static final class FilterResult {
        public final LinkFilterSelection filter;
        public final List<String> unknownValues;
        FilterResult(LinkFilterSelection f, List<String> u) {
            filter = f;
            // Read-only view over the list built in buildFilter.
            unknownValues = Collections.unmodifiableList(u);
        }
    }

    /**
     * Example: saved {720, 1080} checked against known values {1080} returns {1080} and appends
     * "720" to stale.
     */
    private static Set<Integer> retainKnown(Set<Integer> saved,
                                              List<LinkSummary.ValueChoice> known,
                                              List<String> stale) {
        Set<Integer> knownIds = new HashSet<>();
        for (LinkSummary.ValueChoice c : known) knownIds.add(c.value);
        Set<Integer> out = new HashSet<>();
        for (Integer id : saved) {
            if (knownIds.contains(id)) {
                out.add(id);
            } else {
                stale.add(String.valueOf(id));
            }
        }
        return out;
    }
}
