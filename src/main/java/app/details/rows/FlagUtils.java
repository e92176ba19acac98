/*
 * Combines a boolean value with a flag and an API-level check; isEnabledOrScaled also accepts a
 * density of at least 1.0 in place of the flag-and-API check.
 */
package app.details.rows;

public abstract class FlagUtils {
    public static boolean isEnabledAtApi(
            boolean value, boolean flag, int apiLevel) {
        return value && isApiAtLeast23(flag, apiLevel);
    }

    public static boolean isEnabledOrScaled(
            boolean value, boolean flag, float density, int apiLevel) {
        return value && (isApiAtLeast23(flag, apiLevel) || density >= 1.0F);
    }

    private static boolean isApiAtLeast23(boolean flag, int apiLevel) {
        return flag && apiLevel >= 23;
    }
}
