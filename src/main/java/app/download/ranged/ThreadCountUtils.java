/*
 * Worker count: the smallest of available, the setting (8 if not positive) and 12 divided by
 * chunks, at least 1.
 */
package app.download.ranged;

public abstract class ThreadCountUtils {
    public static int computeThreadCount(int chunks, int available, int setting) {
        if (setting <= 0) {
            setting = 8;
        }
        return Math.max(1, Math.min(available, Math.min(setting, 12 / Math.max(1, chunks))));
    }
}
