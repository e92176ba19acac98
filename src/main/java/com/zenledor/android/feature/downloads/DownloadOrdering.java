package com.zenledor.android.feature.downloads;

import app.download2.DownloadEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Orders the main list so parts sharing a season id stay next to each other. */
public abstract class DownloadOrdering {
    /**
     * Groups parts that share a batch id (batchId), placing each group where
     * its first part was and sorting it by episodeNumber, then createdAt. The input
     * is returned unchanged when no part has a batch id.
     */
    public static List groupBySeries(List parts) {
        // LinkedHashMap keeps groups in first-seen order; groups are placed by the second pass.
        Map<Long, List<DownloadEntity>> bySeason = new LinkedHashMap<>();
        for (DownloadEntity p : (List<DownloadEntity>) parts) {
            if (p.batchId != 0) {
                List<DownloadEntity> siblings = bySeason.get(p.batchId);
                if (siblings == null) {
                    siblings = new ArrayList<>();
                    bySeason.put(p.batchId, siblings);
                }
                siblings.add(p);
            }
        }
        // The same list instance is returned, not a copy.
        if (bySeason.isEmpty()) {
            return parts;
        }
        List<DownloadEntity> result = new ArrayList<>(parts.size());
        Set<Long> placed = new HashSet<>();
        for (DownloadEntity p : (List<DownloadEntity>) parts) {
            if (p.batchId == 0) {
                result.add(p);
            } else if (placed.add(p.batchId)) {
                List<DownloadEntity> siblings = bySeason.get(p.batchId);
                // Sorts the lists held in the map; the input list keeps its order.
                Collections.sort(siblings, ORDER);
                result.addAll(siblings);
            }
        }
        return result;
    }

    /**
     * Compares episodeNumber, then createdAt. Collections.sort is stable, so full ties keep
     * their input order.
     */
    private static final Comparator<DownloadEntity> ORDER =
            (a, b) -> a.episodeNumber != b.episodeNumber
                    ? Integer.compare(a.episodeNumber, b.episodeNumber) : Long.compare(a.createdAt, b.createdAt);
}
