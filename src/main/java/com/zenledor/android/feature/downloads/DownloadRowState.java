/*
 * Derives how one download row looks from its state: the two buttons, the card tone, the status
 * tint, a percent and whether a progress bar shows. Also holds pure helpers for percent,
 * remaining-time estimates and " · "-joined text lines used by the adapter. Instances are
 * immutable and created only through forItem.
 */
package com.zenledor.android.feature.downloads;

import app.download2.DownloadEntity;

public final class DownloadRowState {
    public enum StatusTone {
        NORMAL,
        RUNNING,
        FAILED
    }

    public enum TintRole {
        ACCENT,
        SUCCESS,
        ERROR,
        MUTED
    }

    public enum ButtonAction {
        START,
        PAUSE,
        RESUME,
        PLAY,
        RETRY,
        BUY,
        CANCEL,
        MORE,
        DELETE
    }

    public final ButtonAction primaryAction;
    public final ButtonAction secondaryAction;
    public final StatusTone tone;
    public final TintRole tint;
    /**
     * Percent from 0 to 100, or -1 when the total is unknown; DONE always holds 100.
     */
    public final int progress;
    public final boolean showProgress;

    public static DownloadRowState forItem(DownloadEntity item, DownloadState state, boolean wifiOnly) {
        int percent = state == DownloadState.DONE ? 100 : percentOf(item.downloadedBytes, item.totalBytes);
        // A bar is only meaningful with a known total, so showProgress never becomes true without
        // it.
        boolean determinate = item.totalBytes > 0L;

        switch (state) {
            case NEW:
                return new DownloadRowState(ButtonAction.START, ButtonAction.CANCEL, StatusTone.NORMAL, TintRole.ACCENT, percent, false);
            case RUNNING:
                return new DownloadRowState(ButtonAction.PAUSE, ButtonAction.CANCEL, StatusTone.RUNNING, TintRole.ACCENT, percent, determinate);
            case QUEUED:
                // QUEUED and PAUSED show the bar only once some bytes are on disk and the total is
                // known.
                return new DownloadRowState(ButtonAction.PAUSE, ButtonAction.CANCEL, StatusTone.NORMAL, TintRole.MUTED, percent, determinate && item.downloadedBytes > 0L);
            case PAUSED:
                return new DownloadRowState(ButtonAction.RESUME, ButtonAction.CANCEL, StatusTone.NORMAL, TintRole.MUTED, percent, determinate && item.downloadedBytes > 0L);
            // Any state not handled by another case takes the failed layout, with DELETE as the
            // secondary action.
            case FAILED:
            default:
                // error code 6 offers the buy action instead of a retry unless the flag is set
                boolean cellularBlocked = item.errorCode == 6 && !wifiOnly;
                ButtonAction retry = cellularBlocked ? ButtonAction.BUY : ButtonAction.RETRY;
                return new DownloadRowState(retry, ButtonAction.DELETE, StatusTone.FAILED, TintRole.ERROR, percent, false);
            case DONE:
                return new DownloadRowState(ButtonAction.PLAY, ButtonAction.MORE, StatusTone.NORMAL, TintRole.SUCCESS, percent, false);
        }
    }

    /**
     * Integer division truncates, so 999 of 1000 gives 99, and the result is clamped so more
     * downloaded than total shows 100.
     */
    static int percentOf(long done, long total) {
        if (total <= 0L) {
            return -1;
        }
        return (int) Math.max(0L, Math.min(100L, done * 100L / total));
    }

    /**
     * Ceiling division: 2,500 remaining bytes at 1,000 per second gives 3. Bytes done past the
     * total count as 0 remaining, and -1 marks an unknown total or rate.
     */
    public static long estimateRemainingSeconds(long done, long total, long rate) {
        if (total <= 0L || rate <= 0L) {
            return -1L;
        }
        long remainingBytes = Math.max(0L, total - done);
        return (remainingBytes + rate - 1L) / rate;
    }

    public static String titleLine(DownloadEntity item) {
        // The subtitleLine part is appended only when non-empty.
        return item.subtitleLine.isEmpty() ? item.title : item.title + " \u00B7 " + item.subtitleLine;
    }

    /**
     * Decides only whether the primary button looks enabled in the adapter.
     */
    public boolean isTappable() {
        return primaryAction == ButtonAction.PLAY || primaryAction == ButtonAction.START || primaryAction == ButtonAction.BUY;
    }

    private DownloadRowState(
            ButtonAction primaryAction,
            ButtonAction secondaryAction,
            StatusTone tone,
            TintRole tint,
            int progress,
            boolean showProgress
    ) {
        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;
        this.tone = tone;
        this.tint = tint;
        this.progress = progress;
        this.showProgress = showProgress;
    }

    /**
     * Blank or null parts are dropped and others are trimmed; the separator goes only between
     * parts, so no leading or trailing " · " appears.
     */
    private static void appendPart(StringBuilder line, String part) {
        if (part == null || part.trim().isEmpty()) {
            return;
        }
        if (line.length() > 0) {
            line.append(" \u00B7 ");
        }
        line.append(part.trim());
    }

    public static String joinParts(String first, String second, String third) {
        StringBuilder line = new StringBuilder();
        appendPart(line, first);
        appendPart(line, second);
        appendPart(line, third);
        return line.toString();
    }
}
