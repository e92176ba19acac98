/*
 * Small string helpers in which "blank" means null or empty only, so whitespace-only text counts
 * as present.
 */
package push;

public abstract class PushTextUtils {
    public static boolean isBlank(final String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Returns primary when non-empty, else fallback when non-empty, else null; e.g. ("", " ")
     * gives " ".
     */
    public static String firstNonBlank(final String primary, final String fallback) {
        if (primary != null && !primary.isEmpty()) {
            return primary;
        }
        return isBlank(fallback) ? null : fallback;
    }
}
