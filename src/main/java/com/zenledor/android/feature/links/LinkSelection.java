/*
 * Picks, from a fresh speed-test server selection, the server whose preferred links should be
 * highlighted, and reorders a stream list around that server. findCandidate gives up on an empty
 * list, a stale selection or any excluded server. Otherwise it asks the selection to choose among
 * the servers of the preferred links, and pairs that choice with a RelativeTime built from the
 * selection's age. reorderLinks runs this check first and returns the input unchanged when there
 * is no candidate. Otherwise it sorts by the selection's server ids through LinkSorter and tags
 * the matching items with the candidate's time.
 */
package com.zenledor.android.feature.links;

import app.links.LinkItem;
import app.links.RelativeTime;
import app.links.StreamItem;

import com.zenledor.android.feature.speedtest.ServerSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class LinkSelection {

    // Re-sorts the links by server and tags the ones on the selected server with its relative time.
    public static List<StreamItem> reorderLinks(List<StreamItem> links, ServerSelection serverSelection,
                                                long now, IdPredicate isExcluded) {
        List<LinkItem> linkItems = new ArrayList<>(links.size());
        for (StreamItem item : links) {
            linkItems.add(item.link);
        }

        Candidate candidate = findCandidate(linkItems, serverSelection, now, isExcluded);
        if (candidate == null) {
            return links;
        }

        // Reading index 0 is safe here because findCandidate returns null for an empty list. When
        // the first item has subtitles it stays pinned at the top and only the rest is sorted;
        // subList is a view of the input, not a copy.
        boolean hasSubs = links.get(0).hasSubs;
        List<StreamItem> toSort = hasSubs ? links.subList(1, links.size()) : links;

        List<LinkItem> linksToSort = new ArrayList<>(toSort.size());
        // Maps link ids back to their stream items, so the LinkItem order returned by LinkSorter
        // can be turned back into StreamItems.
        Map<Long, StreamItem> byId = new HashMap<>();
        for (StreamItem item : toSort) {
            linksToSort.add(item.link);
            byId.put(item.link.id, item);
        }

        List<StreamItem> sorted = new ArrayList<>(links.size());
        if (hasSubs) {
            sorted.add(links.get(0));
        }

        List<LinkItem> ordered = LinkSorter.sortLinks(linksToSort,
                serverSelection.getServerIds(), false);
        for (LinkItem item : ordered) {
            sorted.add(byId.get(item.id));
        }

        // Each matching item is replaced by what withRelativeTime returns; the pinned subtitle
        // item goes through the same check.
        for (int i = 0; i < sorted.size(); i++) {
            StreamItem item = sorted.get(i);
            if (matchesCandidate(candidate, item.link)) {
                sorted.set(i, item.withRelativeTime(candidate.range));
            }
        }
        return sorted;
    }

    public static Candidate findCandidate(List<LinkItem> links, ServerSelection selection,
                                          long now, IdPredicate isExcluded) {
        if (links.isEmpty() || !selection.isFresh(now)) {
            return null;
        }

        Set<Long> ids = new HashSet<>();
        for (LinkItem link : links) {
            // A single excluded server anywhere in the list cancels the whole candidate; it does
            // not just skip that link.
            if (isExcluded.test(link.serverId)) {
                return null;
            }
            // Only servers that have preferred links are offered to the selection, so a server
            // with only non-preferred links can never be chosen.
            if (LinkSorter.isPreferred(link)) {
                ids.add(link.serverId);
            }
        }

        Long best = selection.findServerIn(ids);
        if (best == null) {
            return null;
        }
        RelativeTime range = RelativeTime.fromDuration(
                selection.estimateAge(now),
                selection.source, selection.asnMatch);
        return new Candidate(best, range);
    }

    /**
     * Accepts null so callers can pass findCandidate's result directly. A link on the chosen
     * server must also be preferred to match.
     */
    public static boolean matchesCandidate(Candidate candidate, LinkItem link) {
        return candidate != null && link.serverId == candidate.id
                && LinkSorter.isPreferred(link);
    }

    public interface IdPredicate {
        boolean test(long serverId);
    }

    public static final class Candidate {
        public final long id;
        public final RelativeTime range;

        Candidate(long id, RelativeTime range) {
            this.id = id;
            this.range = range;
        }
    }
}
