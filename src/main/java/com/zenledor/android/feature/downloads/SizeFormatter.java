/*
 * Turns byte counts into short 1024-based strings labelled B, KB, MB and GB for sizes, "done /
 * total" progress and speeds per second. Negative input is treated as zero.
 */
package com.zenledor.android.feature.downloads;

import java.util.Locale;

public abstract class SizeFormatter {
    public static String formatBytes(long totalBytes) {
        long safeTotalBytes = Math.max(0L, totalBytes);
        // From 1 GiB up it shows one decimal with a trailing ".0" dropped, so 1.5 GiB gives "1.5
        // GB" and exactly 2 GiB gives "2 GB".
        if (safeTotalBytes >= 1073741824L) {
            return formatOneDecimal((double) safeTotalBytes / 1.073741824E9D) + " GB";
        } else {
            String value;
            if (safeTotalBytes >= 1048576L) {
                // Between 1 and 10 MiB one decimal is kept, and from 10 MiB whole numbers:
                // 5,767,168 gives "5.5 MB", 15,728,640 gives "15 MB".
                value = safeTotalBytes >= 10485760L ? String.valueOf(Math.round((double) safeTotalBytes / 1048576.0D)) : formatOneDecimal((double) safeTotalBytes / 1048576.0D);
                return value + " MB";
            } else if (safeTotalBytes >= 1024L) {
                return Math.round((double) safeTotalBytes / 1024.0D) + " KB";
            } else {
                return safeTotalBytes + " B";
            }
        }
    }

    public static String formatProgress(long downloadedBytes, long totalBytes) {
        long safeTotalBytes = Math.max(0L, totalBytes);
        // Downloaded is clamped into 0..total so the left side never exceeds the right. The unit
        // is chosen by the total; GB uses two decimals and MB or KB use rounded whole numbers.
        long safeDownloadedBytes = Math.max(0L, Math.min(downloadedBytes, safeTotalBytes));
        if (safeTotalBytes >= 1073741824L) {
            return String.format(Locale.US, "%.2f / %.2f GB", (double) safeDownloadedBytes / 1.073741824E9D, (double) safeTotalBytes / 1.073741824E9D);
        } else {
            return safeTotalBytes >= 1048576L ? Math.round((double) safeDownloadedBytes / 1048576.0D) + " / " + Math.round((double) safeTotalBytes / 1048576.0D) + " MB" : Math.round((double) safeDownloadedBytes / 1024.0D) + " / " + Math.round((double) safeTotalBytes / 1024.0D) + " KB";
        }
    }

    public static String formatSpeed(long bytesPerSecond) {
        return formatBytes(bytesPerSecond) + "/s";
    }

    /**
     * Locale.US keeps the decimal point a dot, which the ".0" check depends on.
     */
    private static String formatOneDecimal(double value) {
        String formatted = String.format(Locale.US, "%.1f", value);
        return formatted.endsWith(".0") ? formatted.substring(0, formatted.length() - 2) : formatted;
    }
}
