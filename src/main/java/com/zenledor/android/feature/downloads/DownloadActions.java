package com.zenledor.android.feature.downloads;

import app.download2.DownloadEntity;

import java.util.ArrayList;
import java.util.List;

/** Lists the actions offered for one download, in the order the action sheet shows them. */
public abstract class DownloadActions {
    public enum DownloadAction {
        PLAY,
        VLC,
        MX,
        SHARE,
        FOLDER,
        RETRY,
        SCHEDULE,
        NOW,
        UNSCHEDULE,
        DELETE,
        PAUSE_SEASON,
        RESUME_SEASON,
        DELETE_SEASON
    }

    /**
     * Finished downloads get the play and share actions. Any other download gets one scheduling
     * action, plus RETRY in one case. DELETE is always last.
     */
    public static List actionsFor(DownloadEntity d, DownloadState status) {
        List<DownloadAction> list = new ArrayList<>(6);
        if (status == DownloadState.DONE) {
            list.add(DownloadAction.PLAY);
            list.add(DownloadAction.VLC);
            list.add(DownloadAction.MX);
            list.add(DownloadAction.SHARE);
        } else {
            // RETRY is offered only when errorCode is exactly 6.
            if (status == DownloadState.FAILED && d.errorCode == 6) {
                list.add(DownloadAction.RETRY);
            }
            // An unwindowed part gets SCHEDULE. A windowed queued part gets NOW, and any other
            // windowed active part gets UNSCHEDULE.
            list.add(!DownloadController.isWaitingWindow(d, status) ? DownloadAction.SCHEDULE : status == DownloadState.QUEUED ? DownloadAction.NOW : DownloadAction.UNSCHEDULE);
        }
        // A non-zero batchId is the season batch id, as in DownloadOrdering.
        boolean seasonFlow = d.batchId != 0L;
        if (seasonFlow) {
            list.add(DownloadAction.PAUSE_SEASON);
            list.add(DownloadAction.RESUME_SEASON);
        }
        list.add(DownloadAction.FOLDER);
        if (seasonFlow) {
            list.add(DownloadAction.DELETE_SEASON);
        }
        list.add(DownloadAction.DELETE);
        return list;
    }
}
