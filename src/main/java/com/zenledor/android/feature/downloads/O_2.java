/*
 * Stores a range callback, a download id, a range list and a start and end offset, then on run()
 * passes them unchanged to RangeDownloadCallback.recordRangesFrom and returns its int result.
 */
package com.zenledor.android.feature.downloads;

import java.util.List;

public final class O_2 implements RequestTokens.TokenAction {
    public final DownloadWorker.RangeDownloadCallback callback;
    public final long downloadId;
    public final List ranges;
    public final long rangeStart;
    public final long rangeEnd;

    public O_2(DownloadWorker.RangeDownloadCallback rangeDownloadCallback,
               long downloadId, List list, long rangeStart, long rangeEnd) {
        callback = rangeDownloadCallback;
        this.downloadId = downloadId;
        ranges = list;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    @Override
    public final int run() {
        return DownloadWorker.RangeDownloadCallback.recordRangesFrom(
                callback, downloadId, ranges, rangeStart, rangeEnd);
    }
}
