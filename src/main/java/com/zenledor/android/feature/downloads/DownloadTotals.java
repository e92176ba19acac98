/*
 * Summarizes a download list for display: how many parts are RUNNING, the byte total of those
 * parts, and whether any part failed with error code 5.
 */
package com.zenledor.android.feature.downloads;

import app.download2.DownloadEntity;

import java.util.List;
import java.util.Map;

public final class DownloadTotals {
    public final int runningCount;

    public final long runningBytes;

    public final boolean hasQuotaFailure;

    public static DownloadTotals summarize(List parts, Map bytes) {
        int running = 0;
        long runningBytes = 0L;
        boolean quota = false;
        for (DownloadEntity p : (List<DownloadEntity>) parts) {
            DownloadState status = DownloadController.statusOf(p);
            if (status == DownloadState.RUNNING) {
                running++;
                // The map is looked up by the boxed id; a missing entry or a negative count adds
                // nothing, so two running parts with 300 and -1 bytes give 300.
                Long b = (Long) bytes.get(p.id);
                runningBytes += b == null ? 0L : Math.max(0L, b);
            } else if (status == DownloadState.FAILED && p.errorCode == 5) {
                quota = true;
            }
        }
        return new DownloadTotals(running, runningBytes, quota);
    }

    private DownloadTotals(int runningCount, long runningBytes, boolean hasQuotaFailure) {
        this.runningCount = runningCount;
        this.runningBytes = runningBytes;
        this.hasQuotaFailure = hasQuotaFailure;
    }
}
