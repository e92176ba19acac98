package com.zenledor.android.core.analytics;

/**
 * The values sent once per upload batch, ahead of its events: when and in which boot and session
 * it was sent, the current screen and content, and how many events were dropped.
 */
final class BatchHeader {
    /** Wall-clock time of sending, in milliseconds. */
    final long sentAt;
    final String bootId;
    /** Time since boot at sending, in milliseconds. */
    final long uptime;
    final int sessionNumber;
    final String screen;
    /** 0 or less when nothing is playing. */
    final int contentType;
    final long contentId;
    final long episodeId;
    /** Events dropped from the full queue since the last acknowledged batch. */
    final int dropped;

    BatchHeader(long uptime, String bootId, long sentAt, int sessionNumber, String screen,
                int contentType, long contentId, long episodeId, int dropped) {
        this.uptime = uptime;
        this.bootId = bootId;
        this.sentAt = sentAt;
        this.sessionNumber = sessionNumber;
        this.screen = screen;
        this.contentType = contentType;
        this.contentId = contentId;
        this.episodeId = episodeId;
        this.dropped = dropped;
    }
}
