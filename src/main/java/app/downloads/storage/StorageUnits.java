/*
 * Turns free and total bytes into display text and a whole percentage.
 */
package app.downloads.storage;

import com.zenledor.android.feature.downloads.SizeFormatter;

/** Usage figures of a volume for display. */
public abstract class StorageUnits {

    /** "used / total", e.g. "12.5 GB / 64 GB". */
    public static String formatUsage(long freeBytes, long totalBytes) {
        // Used space is clamped at zero when free exceeds total.
        return SizeFormatter.formatBytes(Math.max(0L, totalBytes - freeBytes)) + " / " + SizeFormatter.formatBytes(totalBytes);
    }

    /** Used share of the volume in percent, 0 when the total is unknown. */
    public static int usagePercent(long freeBytes, long totalBytes) {
        if (totalBytes <= 0) {
            return 0;
        }
        // Example: total 1000 and free 250 give 750 * 100 / 1000 = 75. Long arithmetic avoids
        // overflow before the division truncates.
        return (int) (Math.max(0L, totalBytes - freeBytes) * 100L / totalBytes);
    }
}
