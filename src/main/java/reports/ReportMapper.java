/*
 * Turns raw report models into ReportItem cards. Fields are trimmed, and blank names and messages
 * take caller-supplied defaults. The message is cut to its first non-empty line and suffixed with
 * a formatted date. The status badge comes from the raw status plus whether a reply exists.
 */
package reports;

import com.zenledor.android.models.GetReportsModel;

import app.util.PersianDate;
import app.util.TextFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class ReportMapper {

    public static final class ReportDefaults {

        final String defaultMessage;
        final String defaultName;

        public ReportDefaults(String defaultMessage, String defaultName) {
            this.defaultMessage = defaultMessage;
            this.defaultName    = defaultName;
        }
    }

    /**
     * A null list gives an empty list and null entries are skipped. Fallback ids use the raw
     * index, so a blank id at position 3 becomes "#3" even if earlier entries were skipped.
     */
    public static List<ReportItem> buildItems(
            List<GetReportsModel> rawItems,
            int currentYear,
            ReportDefaults defaults) {

        List<ReportItem> items = new ArrayList<>();
        if (rawItems == null) return items;

        for (int i = 0; i < rawItems.size(); i++) {
            GetReportsModel item = rawItems.get(i);
            if (item == null) continue;

            String reply = trimOrEmpty(item.getadmin_reply());
            String reportId = trimOrEmpty(item.getreportId());
            String name     = trimOrEmpty(item.getname());

            String message = firstLine(item.getmessage());
            if (message.isEmpty()) message = defaults.defaultMessage;

            String date = formatDate(item.getdate(), currentYear);
            if (!date.isEmpty()) message = message + " · " + date;

            // Any video type other than exactly "tvseries" after trimming, including null, maps to
            // "movie".
            items.add(new ReportItem(
                    reportId.isEmpty() ? "#" + i : reportId,
                    name.isEmpty() ? defaults.defaultName : name,
                    message,
                    ReportStatus.fromApiStatus(item.getstatus(), !reply.isEmpty()),
                    reply,
                    "tvseries".equals(trimOrEmpty(item.getvideo_type())) ? "tvseries" : "movie",
                    trimOrEmpty(item.getvideo_id())));
        }
        return items;
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * تاریخ: سال جاری = «ماه روز»، سال دیگر = تاریخ کامل؛ تاریخ نامعتبر
     * فقط نرمال‌سازی می‌شود.
     */
    static String formatDate(String rawDate, int currentYear) {
        String raw = trimOrEmpty(rawDate);
        if (raw.isEmpty()) return "";
        PersianDate date = PersianDate.parse(raw);
        // An unparseable date is returned normalized rather than dropped, so the card still shows
        // it.
        if (date == null) return TextFormatter.normalize(raw);
        return date.getYear() == currentYear ? date.formatMonthDay() : date.formatFull();
    }

    /** اولین خط غیرخالی از متن گزارش. */
    static String firstLine(String rawMessage) {
        String text = trimOrEmpty(rawMessage);
        // Splits on CRLF, LF or a lone CR and collapses inner whitespace, so "  \n a   b\nc"
        // yields "a b".
        for (String line : text.split("\\r?\\n|\\r")) {
            String trimmed = line.trim();
            // فاصله‌های پشت‌سرهم به یک فاصله تبدیل می‌شوند.
            trimmed = trimmed.replaceAll("\\s+", " ");
            if (!trimmed.isEmpty()) return trimmed;
        }
        return "";
    }
}
