/*
 * Formats a minute of the day as zero-padded HH:mm with Locale.US, so the digits stay ASCII in any
 * locale.
 */
package schedule;

import java.util.Locale;

/** Clock text of a minute of the day, e.g. 120 gives "02:00". */
public abstract class WaitFormatter {

    public static String format(int minuteOfDay) {
        return String.format(Locale.US, "%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
    }
}
