package com.zenledor.android.feature.downloads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class DownloadScheduler {
    /**
     * createdAt holds the createdAt value given to the constructor and is the only sort key.
     */
    public static final class DownloadCandidate {
        final long downloadId;

        final DownloadState state;

        final long createdAt;

        final boolean windowed;

        public DownloadCandidate(long downloadId, DownloadState state, long createdAt, boolean windowed) {
            this.downloadId = downloadId;
            this.state = state;
            this.createdAt = createdAt;
            this.windowed = windowed;
        }
    }

    /**
     * toStop holds ids of running downloads beyond the limit, which the caller stops.
     * toCancel holds running ones held back for the window.
     */
    public static final class SchedulePlan {
        public final List toStart;

        public final List toStop;

        public final List toCancel;

        SchedulePlan(List toStart, List toStop, List toCancel) {
            // Callers get read-only views of the lists built in plan.
            this.toStart = Collections.unmodifiableList(toStart);
            this.toStop = Collections.unmodifiableList(toStop);
            this.toCancel = Collections.unmodifiableList(toCancel);
        }
    }

    /**
     * Returns which queued downloads to start, which running ones exceed the limit and
     * which running ones must wait for the download window.
     */
    public static SchedulePlan plan(List podcasts, int maxConnections, boolean downloadsBlocked, boolean inWindow) {
        // A maxConnections below 1 is raised to 1 on this branch.
        int limit = downloadsBlocked ? 0 : Math.max(1, maxConnections);
        List<DownloadCandidate> running = new ArrayList<>();
        List<DownloadCandidate> queued = new ArrayList<>();
        List<Long> cancel = new ArrayList<>();
        for (DownloadCandidate c : (List<DownloadCandidate>) podcasts) {
            // Only windowed candidates are held back, and only while downloads are not blocked and
            // outside the window.
            boolean hold = !downloadsBlocked && !inWindow && c.windowed;
            if (c.state == DownloadState.RUNNING) {
                if (hold) {
                    cancel.add(c.downloadId);
                } else {
                    running.add(c);
                }
            } else if (c.state == DownloadState.QUEUED && !hold) {
                queued.add(c);
            }
        }
        // Oldest first, so the loop below stops the newest downloads past the limit. With a limit
        // of 2 and 4 running, indices 3 and 2 stop.
        java.util.Collections.sort(running, BY_TIME);
        java.util.Collections.sort(queued, BY_TIME);
        List<Long> stop = new ArrayList<>();
        for (int i = running.size() - 1; i >= limit; i--) {
            stop.add(running.get(i).downloadId);
        }
        List<Long> start = new ArrayList<>();
        // Stopped downloads still count in running.size(), so no slot frees when over the limit.
        // With a limit of 3 and 1 running, the 2 oldest queued start.
        int free = Math.max(0, limit - running.size());
        for (int i = 0; i < queued.size() && i < free; i++) {
            start.add(queued.get(i).downloadId);
        }
        return new SchedulePlan(start, stop, cancel);
    }

    private static final Comparator<DownloadCandidate> BY_TIME =
            (a, b) -> Long.compare(a.createdAt, b.createdAt);
}
