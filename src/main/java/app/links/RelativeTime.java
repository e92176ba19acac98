package app.links;

import android.content.Context;

import com.zenledor.android.R;

import app.util.TextFormatter;

/**
 * An amount of time ago together with the kind of device it refers to
 *
 */
public final class RelativeTime {

    public enum TimeUnitKind {
        NOW,
        MINUTES,
        HOURS,
    }

    /**
     * The kind of device the time refers to
     */
    public enum TimeOrigin {
        PHONE,
        TV,
        OTHER_NETWORK,
    }

    /**
     * Unit of {@link #amount}
     */
    public final TimeUnitKind unit;
    /**
     * Number of minutes or hours, {@code 0} for {@link TimeUnitKind#NOW}
     */
    public final int amount;
    /**
     * The kind of device
     */
    public final TimeOrigin origin;

    /**
     * Builds a relative time from a duration in seconds
     *
     * @param duration     the elapsed time in seconds
     * @param currentBox   the device type, {@code "tv"} for a TV
     * @param sameBox      {@code false} for {@link TimeOrigin#OTHER_NETWORK}
     * @return the relative time, in hours from one hour on, in minutes from
     * one minute on, else {@link TimeUnitKind#NOW}
     */
    public static RelativeTime fromDuration(final long duration, final String currentBox,
                                            final boolean sameBox) {
        final TimeOrigin origin;
        // A different box wins over the device type, and currentBox is then ignored.
        if (!sameBox) {
            origin = TimeOrigin.OTHER_NETWORK;
        } else if ("tv".equals(currentBox)) {
            origin = TimeOrigin.TV;
        } else {
            origin = TimeOrigin.PHONE;
        }
        // Negative durations also fall here and give NOW.
        if (duration < 60L) {
            return new RelativeTime(TimeUnitKind.NOW, 0, origin);
        }
        if (duration < 3_600L) {
            // Truncates: 3,599 s gives 59 minutes.
            return new RelativeTime(TimeUnitKind.MINUTES, (int) (duration / 60L), origin);
        }
        // Truncates: 7,199 s gives 1 hour.
        return new RelativeTime(TimeUnitKind.HOURS, (int) (duration / 3_600L), origin);
    }

    private RelativeTime(final TimeUnitKind unit, final int amount, final TimeOrigin origin) {
        this.unit = unit;
        this.amount = amount;
        this.origin = origin;
    }

    public String formatAmount() {
        return TextFormatter.formatNumber(amount);
    }

    public String toDisplayString(final Context context) {
        final String units;
        switch (unit) {
            case MINUTES:
                units = context.getString(R.string.relativeTime_minutes, formatAmount());
                break;
            case HOURS:
                units = context.getString(R.string.relativeTime_hours, formatAmount());
                break;
            // NOW falls to the default.
            default:
                units = context.getString(R.string.relativeTime_now);
        }
        final int source;
        if (origin == TimeOrigin.TV) {
            source = R.string.relativeTime_source_tv;
        } else if (origin == TimeOrigin.OTHER_NETWORK) {
            source = R.string.relativeTime_source_otherNetwork;
        } else {
            source = R.string.relativeTime_source_phone;
        }
        // Arguments go in this order: watched text, units, source; the format string must expect
        // them so.
        return context.getString(R.string.relativeTime_watchedAgo,
                context.getString(R.string.relativeTime_watched), units, context.getString(source));
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RelativeTime)) {
            return false;
        }
        final RelativeTime otherTime = (RelativeTime) other;
        // All three fields count; StreamItem.hasSameContent relies on this to spot changed times.
        return unit == otherTime.unit && amount == otherTime.amount && origin == otherTime.origin;
    }

    @Override
    public int hashCode() {
        // Uses the ordinals and amount only, matching equals; e.g. MINUTES, 5, TV gives (1 * 31 +
        // 5) * 31 + 1 = 1117.
        return (unit.ordinal() * 31 + amount) * 31 + origin.ordinal();
    }
}
