package com.zenledor.android.feature.downloads;

import app.download2.DownloadEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure presentation-side projections over the store list: the user-facing filter and
 * counts. No storage access, no logging.
 */
public abstract class DownloadFilters {
    public enum DownloadFilter {
        ALL,
        ACTIVE,
        SCHEDULED,
        DONE,
        STOPPED
    }

    /**
     * Keeps parts that pass the status filter and whose title contains the query, ignoring
     * case. A null or blank query keeps every part that passes the filter.
     */
    public static List filter(List parts, DownloadFilter filter, String query) {
        // Locale.ROOT keeps lowercasing the same on every device locale, so matching does not
        // shift with the user's language.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<DownloadEntity> out = new ArrayList<>();
        for (DownloadEntity p : (List<DownloadEntity>) parts) {
            DownloadState status = DownloadController.statusOf(p);
            if (!matches(p, status, filter)) {
                continue;
            }
            if (!needle.isEmpty() && !p.title.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            out.add(p);
        }
        return out;
    }

    /**
     * Counts are indexed by filter ordinal. A part can count under several filters, so the ALL
     * entry equals the list size.
     */
    public static int[] countByFilter(List parts) {
        DownloadFilter[] all = DownloadFilter.values();
        int[] counts = new int[all.length];
        for (DownloadEntity p : (List<DownloadEntity>) parts) {
            DownloadState status = DownloadController.statusOf(p);
            for (DownloadFilter f : all) {
                if (matches(p, status, f)) {
                    counts[f.ordinal()]++;
                }
            }
        }
        return counts;
    }

    private static boolean matches(DownloadEntity p, DownloadState status, DownloadFilter f) {
        switch (f) {
            case ALL: return true;
            // ACTIVE and SCHEDULED never overlap: an active part with non-zero scheduled counts
            // only as scheduled.
            case ACTIVE: return status.isActive() && !DownloadController.isWaitingWindow(p, status);
            case SCHEDULED: return DownloadController.isWaitingWindow(p, status);
            case DONE: return status == DownloadState.DONE;
            // NEW parts count as stopped, next to paused and failed ones.
            case STOPPED: return status == DownloadState.PAUSED || status == DownloadState.FAILED || status == DownloadState.NEW;
            default: return true;
        }
    }
}
