/*
 * Chooses a relative-time string for an inbox row from the gap between now and sentAt, using floor
 * division at each step.
 */
package inbox;

import app.util.TextFormatter;

import com.zenledor.android.R;

/**
 * Relative sent time of an inbox row: now, minutes, hours or days ago.
 */
public final class NotificationFactory {

    /** A string resource and its argument (null when the string takes none). */
    public static final class RelativeText {
        public final int resId;
        public final String arg;

        RelativeText(int resId, String arg) {
            this.resId = resId;
            this.arg = arg;
        }
    }

    private NotificationFactory() {
    }

    /** Null when sentAt is unknown (0 or less). A sentAt in the future counts as now. */
    public static RelativeText relativeTime(long now, long sentAt) {
        if (sentAt <= 0) return null;
        // Example: a gap of 150,000 ms gives 2 minutes; 90,000,000 ms gives 1,500 minutes, then 25
        // hours, then 1 day.
        long minutes = Math.max(0L, now - sentAt) / 60_000L;
        if (minutes < 1) return new RelativeText(R.string.relativeTime_now, null);
        if (minutes < 60) return new RelativeText(R.string.relativeTime_minutes, TextFormatter.formatNumber(minutes));
        long hours = minutes / 60;
        if (hours < 24) return new RelativeText(R.string.relativeTime_hours, TextFormatter.formatNumber(hours));
        // Days are whole spans of 24 hours, with no upper cap.
        return new RelativeText(R.string.inbox_time_days, TextFormatter.formatNumber(hours / 24));
    }
}
