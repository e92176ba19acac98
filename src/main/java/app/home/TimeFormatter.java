package app.home;

import app.util.TextFormatter;

import com.zenledor.android.R;

import java.util.TimeZone;

/** Formatting helpers for relative days, remaining times, progress and counters.
 *
 * <p>Templates come from a string resolver, so no Android Context is needed here.
 */
public final class TimeFormatter {

    /** Looks up a template string by its resource id. */
    public interface StringResolver { String get(int resId); }

    private final StringResolver strings;

    public TimeFormatter(StringResolver strings) {
        this.strings = strings;
    }

    /** Render a template with the numbers formatted by {@link TextFormatter}. */
    private String formatArgs(int templateRes, long... nums) {
        Object[] args = new Object[nums.length];
        for (int i = 0; i < nums.length; i++) args[i] = TextFormatter.formatNumber(nums[i]);
        // String.format uses the default locale. The arguments are the results of
        // TextFormatter.formatNumber.
        return String.format(strings.get(templateRes), args);
    }

    /**
     * Day number of a ms-epoch timestamp in the given time zone, using floor division so
     * times before the epoch round down.
     */
    private static long toLocalDay(long epochMs, TimeZone tz) {
        // The offset is taken at the given instant, so a daylight-saving shift is included.
        long localMs = epochMs + tz.getOffset(epochMs);
        long day = localMs / 86400000L;
        // Example: localMs = -1 divides to 0 with remainder -1, so the day is -1.
        return (localMs % 86400000L) < 0 ? day - 1 : day;
    }

    /** Fraction in [0..1], safe from division-by-zero / out-of-range inputs. */
    public static float progressFraction(long pos, long duration) {
        // Example: 30 of 120 gives 0.25. A position past the duration gives 1, and a duration of 0
        // gives 0.
        return duration > 0 ? Math.min(1f, Math.max(0f, (float) pos / duration)) : 0f;
    }

    /** Relative day label (today / yesterday / N days ago) for a watched-at
     *  epoch-second timestamp. */
    public String formatRelativeDay(long watchedAtSec, long nowMs, TimeZone tz) {
        // Seconds are converted to ms. A future timestamp gives daysAgo ≤ 0 and shows today.
        long daysAgo = toLocalDay(nowMs, tz) - toLocalDay(watchedAtSec * 1000L, tz);
        if (daysAgo <= 0) return strings.get(R.string.home_day_ago_today);
        if (daysAgo == 1) return strings.get(R.string.home_day_ago_yesterday);
        return formatArgs(R.string.home_day_ago_some, daysAgo);
    }

    /** Counter text for a current and a total number; empty unless both are positive. */
    public String formatCountOf(int current, int total) {
        return current > 0 && total > 0
            ? formatArgs(R.string.home_continue_count_of, current, total) : "";
    }

    /** Remaining-time label; empty when the duration or the remaining time is not positive. */
    public String formatRemaining(long posSec, long durationSec) {
        long remainSec = durationSec - posSec;
        if (durationSec <= 0 || remainSec <= 0) return "";
        if (remainSec < 60) return strings.get(R.string.home_remaining_less_minute);
        // Rounds up: 61 s gives 2 min. 3599 s gives 60 min, which is then shown as 1 h.
        long totalMin = (remainSec + 59) / 60;
        if (totalMin < 60) return formatArgs(R.string.home_remaining_minutes, totalMin);
        long h = totalMin / 60;
        long m = totalMin % 60;
        return m == 0
            ? formatArgs(R.string.home_remaining_hours, h)
            : formatArgs(R.string.home_remaining_hours_minutes, h, m);
    }

    /** Counter text filled with the two given numbers. */
    public String formatRange(int first, int last) {
        return formatArgs(R.string.home_hero_counter, first, last);
    }
}
