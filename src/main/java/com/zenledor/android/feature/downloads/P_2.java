/*
 * Stores a progress listener, a download id, bytes read, total bytes and a timestamp, then on
 * run() passes them unchanged to ProgressListener.recordStreamProgress and returns its int result.
 */
package com.zenledor.android.feature.downloads;

public final class P_2 implements RequestTokens.TokenAction {
    public final DownloadWorker.ProgressListener listener;
    public final long downloadId;
    public final long bytesRead;
    public final long bytesTotal;
    public final long timestamp;

    public P_2(DownloadWorker.ProgressListener progressListener,
               long downloadId, long bytesRead, long bytesTotal, long timestamp) {
        this.listener = progressListener;
        this.downloadId = downloadId;
        this.bytesRead = bytesRead;
        this.bytesTotal = bytesTotal;
        this.timestamp = timestamp;
    }

    @Override
    public final int run() {
        return DownloadWorker.ProgressListener.recordStreamProgress(
                listener, downloadId, bytesRead, bytesTotal, timestamp);
    }
}
