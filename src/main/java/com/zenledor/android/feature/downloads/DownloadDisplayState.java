/*
 * Picks the display kind for one download row from its parsed status and the caller's flags; the
 * checks run in order, so a NEW part shows FROM_SITE whatever the flags are.
 */
package com.zenledor.android.feature.downloads;

import app.download2.DownloadEntity;

/** Decides which state one download row shows. */
public final class DownloadDisplayState {
    public enum DisplayKind {
        WAITING_WINDOW,
        FROM_SITE,
        RUNNING,
        BACKGROUND,
        NONE
    }

    public final DisplayKind kind;

    public final int position;

    public static DownloadDisplayState forDownload(DownloadEntity d, boolean advanced, boolean backgrounded, int position, boolean workerActive) {
        DownloadState status = DownloadController.statusOf(d);
        if (status == DownloadState.NEW) {
            return new DownloadDisplayState(DisplayKind.FROM_SITE, 0);
        }
        // A queued windowed part shows WAITING_WINDOW only while no worker is active; it is the
        // only kind that keeps the caller's position, every other kind stores 0.
        if (status == DownloadState.QUEUED && d.scheduled != 0 && !workerActive) {
            return new DownloadDisplayState(DisplayKind.WAITING_WINDOW, position);
        }
        // A RUNNING part without advanced falls through to NONE.
        if (status == DownloadState.RUNNING && advanced) {
            return new DownloadDisplayState(backgrounded ? DisplayKind.BACKGROUND : DisplayKind.RUNNING, 0);
        }
        return new DownloadDisplayState(DisplayKind.NONE, 0);
    }

    private DownloadDisplayState(DisplayKind kind, int position) {
        this.kind = kind;
        this.position = position;
    }
}
