/*
 * Orders links for display. It can first regroup runs of equal resolution and quality with .mp4
 * links first. It then moves playable, non-dub-audio links whose server appears in a ranking list
 * to the front, ordered by that list, and all other links keep their order after them.
 */
package com.zenledor.android.feature.links;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.links.LinkItem;

public abstract class LinkSorter {
    public static List<LinkItem> sortLinks(@NonNull List<LinkItem> links,@Nullable List<Long> linkServers, boolean groupByQuality) {
        List<LinkItem> sorted;
        if (groupByQuality) {
            sorted = groupByQuality(links);
        } else {
            sorted = new ArrayList<>(links);
        }
        // Without a ranking the result is already a new list, never the input itself.
        if (linkServers == null || linkServers.isEmpty() || sorted.isEmpty()) return sorted;

        Map<Long, Integer> rank = new HashMap<>();
        for (int i = 0; i < linkServers.size(); i++) {
            Long id = linkServers.get(i);
            // The first position of a server id wins and null ids are skipped, so ranking [7, 3,
            // 7] gives 7 rank 0 and 3 rank 1.
            if (id != null && !rank.containsKey(id))
                rank.put(id, i);
        }

        List<LinkItem> preferred = new ArrayList<>();
        List<LinkItem> rest = new ArrayList<>();
        for (LinkItem l : sorted) {
            (isPreferred(l) && rank.containsKey(l.serverId) ? preferred : rest).add(l);
        }
        // Collections.sort is stable, so links on the same server keep their earlier order.
        // Example: ranking [7, 3] and preferred links on servers 3, 9 and 7 give 7, 3, 9.
        Collections.sort(preferred, (a, b) -> compareByRank(rank, a, b));
        preferred.addAll(rest);
        return preferred;
    }

    static boolean isPreferred(LinkItem l) {
        return l.hasFileUrl() && l.isNotDubAudio();
    }

    private static int compareByRank(Map<Long, Integer> rank, LinkItem a, LinkItem b) {
        // rank.get cannot return null here, since only ranked links reach preferred.
        return Integer.compare(rank.get(a.serverId), rank.get(b.serverId));
    }

    /**
     * Groups runs of consecutive links that share the same resolution+quality tuple. Within each
     * run, .mp4 links come first and non-mp4 links follow, each in their original relative order.
     */
    private static List<LinkItem> groupByQuality(List<LinkItem> links) {
        List<LinkItem> out = new ArrayList<>(links.size());
        int i = 0;
        while (i < links.size()) {
            LinkItem first = links.get(i);
            int j = i + 1;
            while (j < links.size() && sameQuality(first, links.get(j))) j++;
            List<LinkItem> nonMp4 = new ArrayList<>();
            for (int k = i; k < j; k++) {
                LinkItem item = links.get(k);
                if (hasMp4Extension(item)) out.add(item);
                else nonMp4.add(item);
            }
            out.addAll(nonMp4);
            i = j;
        }
        return out;
    }

    private static boolean sameQuality(LinkItem a, LinkItem b) {
        return a.resolutionId == b.resolutionId && a.qualityId == b.qualityId;
    }

    private static boolean hasMp4Extension(LinkItem link) {
        String url = link.fileUrl;
        int end = url.length();
        // The path ends at the earliest '?' or '#', so video.MP4?t=1 counts as mp4.
        for (char c : new char[]{'?', '#'}) {
            int idx = url.indexOf(c);
            if (idx >= 0 && idx < end) end = idx;
        }
        return url.substring(0, end).toLowerCase(Locale.ROOT).endsWith(".mp4");
    }
}
