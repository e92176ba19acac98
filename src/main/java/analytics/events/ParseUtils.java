/*
 * Lenient string parsing: parseLong trims its input and returns 0 for null, malformed or
 * overflowing text, and contentTypeOf maps movie to 1, tvseries or series to 2, and anything else
 * to 0.
 */
package analytics.events;

public abstract class ParseUtils {

    public static long parseLong(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int contentTypeOf(String value) {
        if (value == null) {
            return 0;
        }
        if ("movie".equals(value)) {
            return 1;
        }
        return ("tvseries".equals(value) || "series".equals(value)) ? 2 : 0;
    }
}
