/*
 * Immutable display model for one report card, with value equality over all fields so list diffing
 * can detect changes.
 */
package reports;

import java.util.Objects;

public final class ReportItem {

    public final String       reportId;
    public final String       name;
    /** متن پیام بعلاوه تاریخ فرمت‌شده: «پیام · تاریخ» */
    public final String       message;
    public final ReportStatus status;
    /** پاسخ ادمین — خالی یعنی هنوز پاسخی نیامده */
    public final String       reply;
    /** "movie" یا "tvseries" — نوع ویدیوی متصل */
    public final String       videoType;
    /** شناسهٔ ویدیوی متصل؛ خالی یعنی کارت قابل کلیک نیست */
    public final String       videoId;

    /**
     * ReportMapper, the shown caller, builds every field from trimmed strings or supplied
     * defaults; hasVideo, equals and toString call methods on these fields directly.
     */
    ReportItem(String reportId, String name, String message,
               ReportStatus status, String reply,
               String videoType, String videoId) {
        this.reportId  = reportId;
        this.name      = name;
        this.message   = message;
        this.status    = status;
        this.reply     = reply;
        this.videoType = videoType;
        this.videoId   = videoId;
    }

    /**
     * A blank video id trims to empty in the mapper, so it counts as no video.
     */
    public boolean hasVideo() {
        return !videoId.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ReportItem)) return false;
        ReportItem o = (ReportItem) other;
        // Status is compared by identity, which is exact for enum constants.
        return reportId.equals(o.reportId)
                && name.equals(o.name)
                && message.equals(o.message)
                && status == o.status
                && reply.equals(o.reply)
                && videoType.equals(o.videoType)
                && videoId.equals(o.videoId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reportId, name, message, status, reply, videoType, videoId);
    }

    @Override
    public String toString() {
        // The reply segment is left out when empty, e.g. "A | B | DONE".
        return name + " | " + message + " | " + status
                + (reply.isEmpty() ? "" : " | " + reply);
    }
}
