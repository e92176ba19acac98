package reports;

import com.zenledor.android.R;

import java.util.Locale;

public enum ReportStatus {

    /** وضعیت ناشناخته بدون پاسخ */
    SENT(R.string.report_status_sent,
            R.color.text_subdued,
            R.drawable.bg_status_sent),
    /** in_review، in_progress، reviewing، processing یا وضعیت ناشناخته با پاسخ */
    REVIEW(R.string.report_status_review,
            R.color.accent_teal,
            R.drawable.bg_status_review),
    /** resolved، reviewed، rejected، closed، done یا 1 */
    DONE(R.string.report_status_done,
            R.color.status_done,
            R.drawable.bg_status_done);

    public final int labelRes;
    public final int colorRes;
    public final int backgroundRes;

    ReportStatus(int labelRes, int colorRes, int backgroundRes) {
        this.labelRes      = labelRes;
        this.colorRes      = colorRes;
        this.backgroundRes = backgroundRes;
    }

    /**
     * وضعیت خام API را به وضعیت نمایشی کارت تبدیل می‌کند. مقدار ناشناخته
     * با وجود پاسخ REVIEW و بدون پاسخ SENT است.
     */
    public static ReportStatus fromApiStatus(String status, boolean hasReply) {
        // Matching ignores case and surrounding spaces. Locale.ROOT keeps lower-casing independent
        // of the device locale, as with Turkish dotted i. A null status becomes empty and falls to
        // the default.
        String normalized = status == null ? "" : status.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "in_review":
            case "in_progress":
            case "reviewing":
            case "processing":
                return REVIEW;
            case "resolved":
            case "reviewed":
            case "rejected":
            case "closed":
            case "done":
            // "1" is the only numeric code mapped; any other number falls to the default.
            case "1":
                return DONE;
            // An empty or unrecognized status is decided only by whether a reply exists.
            default:
                // ناشناخته.
                return hasReply ? REVIEW : SENT;
        }
    }
}
