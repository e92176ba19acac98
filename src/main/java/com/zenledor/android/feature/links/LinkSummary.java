/*
 * Builds, in one pass over link items, the per-dimension values and counts from which
 * LinkFilters.optionsFor fills the filter dialogs. summarize is the only way to create an
 * instance. Dub types come from LinkFilter.getAudioType. Resolution and quality ids are counted in
 * insertion-ordered maps, and toChoices then turns them into lists with id 0 placed last. Servers
 * are keyed in a TreeMap, so they come out in ascending id order, and each takes its title and
 * region from the first link seen with that id.
 */
package com.zenledor.android.feature.links;

import app.links.LinkItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One pass over a list of links, recording every dimension the filter
 * dialogs can offer, along with how many links each value contributes so the
 * dialogs can show counts. Resolutions and qualities keep first-seen order
 * with the unknown value last; servers are ordered by id.
 */
public final class LinkSummary {

    /** One selectable value and the number of links it covers. */
    public static final class ValueChoice {
        /**
         * Link id for the resolution or quality; 0 marks an unknown value and always carries an
         * empty label, which LinkFilters replaces with the unknown label.
         */
        public final int value;
        public final String label;
        public final int count;

        ValueChoice(int value, String label, int count) {
            this.value = value;
            this.label = label;
            this.count = count;
        }
    }

    /** One server and the link count it covers. */
    public static final class EpisodeChoice {
        /**
         * Server id; title is the first matching link's countryName and available is that link's
         * isIranian().
         */
        public final long id;
        public final String title;
        public final boolean available;
        public final int count;

        EpisodeChoice(long id, String title, boolean available, int count) {
            this.id = id;
            this.title = title;
            this.available = available;
            this.count = count;
        }
    }

    /**
     * Iterates in DubType declaration order because it is built as an EnumSet; dubCounts has
     * entries only for types that occur.
     */
    public final Set dubs;
    public final Map dubCounts;
    public final List resolutions;
    public final List qualities;
    public final List<EpisodeChoice> servers;
    public final boolean hasIranServers;
    public final boolean hasForeignServers;

    /**
     * Collections are wrapped without copying; summarize passes freshly built ones that it holds
     * no other reference to.
     */
    private LinkSummary(Set dubs, Map dubCounts, List resolutions, List qualities, List servers, boolean hasIranServers, boolean hasForeignServers) {
        this.dubs = Collections.unmodifiableSet(dubs);
        this.dubCounts = Collections.unmodifiableMap(dubCounts);
        this.resolutions = Collections.unmodifiableList(resolutions);
        this.qualities = Collections.unmodifiableList(qualities);
        this.servers = Collections.unmodifiableList(servers);
        this.hasIranServers = hasIranServers;
        this.hasForeignServers = hasForeignServers;
    }

    /** Builds the summary from a list of links. */
    public static LinkSummary summarize(List items) {
        Set dubs = EnumSet.noneOf(LinkFilterSelection.DubType.class);
        Map dubCounts = new EnumMap(LinkFilterSelection.DubType.class);
        Map resolutionCounts = new LinkedHashMap();
        Map qualityCounts = new LinkedHashMap();
        Map serverCounts = new TreeMap();
        Map serverItems = new TreeMap();
        boolean hasIranServers = false;
        boolean hasForeignServers = false;

        for (LinkItem item : (List<LinkItem>) items) {
            LinkFilterSelection.DubType dub = LinkFilter.getAudioType(item);
            dubs.add(dub);
            Integer current = (Integer) dubCounts.get(dub);
            // The first link of a type stores 1, and each later link stores the previous count
            // plus one.
            dubCounts.put(dub, Integer.valueOf(current == null ? 1 : current.intValue() + 1));

            // Only the first link's label for each id is kept; later links only add to the count.
            countLabel(resolutionCounts, item.resolutionId, item.resolution);
            countLabel(qualityCounts, item.qualityId, item.quality);

            CountedLabel team = (CountedLabel) serverCounts.get(item.serverId);
            // The first link for a server creates its counter and is recorded in serverItems as
            // the source of that server's title and region.
            if (team == null) {
                team = new CountedLabel("");
                serverCounts.put(Long.valueOf(item.serverId), team);
                serverItems.put(Long.valueOf(item.serverId), item);
            }

            team.count++;

            // Each link sets exactly one flag, so a non-empty list sets at least one; an empty
            // list leaves both false.
            if (item.isIranian()) {
                hasIranServers = true;
            } else {
                hasForeignServers = true;
            }
        }

        List servers = new ArrayList(serverItems.size());
        // Walks serverItems in ascending id order and reads each count from serverCounts under the
        // same key.
        for (Map.Entry entry : (Set<Map.Entry>) serverItems.entrySet()) {
            LinkItem item = (LinkItem) entry.getValue();
            servers.add(new EpisodeChoice(((Long) entry.getKey()).longValue(), item.countryName, item.isIranian(), ((CountedLabel) serverCounts.get(entry.getKey())).count));
        }

        return new LinkSummary(dubs, dubCounts, toChoices(resolutionCounts), toChoices(qualityCounts), servers, hasIranServers, hasForeignServers);
    }

    /** Mutable counter paired with the first label seen for its value. */
    private static final class CountedLabel {
        final String label;
        int count;

        CountedLabel(String label) {
            this.label = label;
        }
    }

    /**
     * Example: ids 720, 0, 720 with labels "HD", "x", "HD" give entries 720 with label "HD" and
     * count 2, and 0 with label "" and count 1.
     */
    private static void countLabel(Map map, int value, String label) {
        CountedLabel entry = (CountedLabel) map.get(value);
        if (entry == null) {
            entry = new CountedLabel(value == 0 ? "" : label);
            map.put(value, entry);
        }

        entry.count++;
    }

    // The unknown value (0) is moved to the end of the list.
    private static List toChoices(Map counted) {
        // Example: keys first seen in the order 0, 1080, 720 come out as 1080, 720, 0. Map keys
        // are unique, so there is at most one unknown entry to hold back.
        List out = new ArrayList(counted.size());
        ValueChoice unknown = null;
        for (Map.Entry entry : (Set<Map.Entry>) counted.entrySet()) {
            ValueChoice choice = new ValueChoice(((Integer) entry.getKey()).intValue(), ((CountedLabel) entry.getValue()).label, ((CountedLabel) entry.getValue()).count);
            if (choice.value == 0) {
                unknown = choice;
            } else {
                out.add(choice);
            }
        }

        if (unknown != null) {
            out.add(unknown);
        }

        return out;
    }

}
