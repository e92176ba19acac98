package com.zenledor.android.feature.speedtest;

/**
 * The split of the speed ladder: three cut-points (MB/s) that bound four
 * tiers, each with its own color.
 * <p>
 * Defaults: >= 3 fast, >= 1 mid, >= 0.4 slow, below that too slow. Malformed
 * config falls back to the defaults per field rather than erroring.
 */
public final class SpeedTierPalette {

    /**
     * Thresholds run strictly downward in MB/s. There is one more color than thresholds, indexed
     * by tier ordinal.
     */
    private static final double[] DEFAULT_THRESHOLDS = {3.0, 1.0, 0.4};
    private static final String[] DEFAULT_COLORS = {"#2e7d32", "#00897b", "#ef6c00", "#c62828"};

    // 1 MB/s = 1024*1024 bytes/s
    private static final double MB_S = 1024.0 * 1024.0;

    /** Human label for a speed: 1 MB/s or more shows as MB/s, below as KB/s. */
    public static String formatSpeed(long bps) {
        // Exactly 1048576 bytes/s shows as "1.0 MB/s". Locale.US keeps the decimal point a '.' on
        // every device.
        if (bps >= MB_S) {
            return String.format(java.util.Locale.US, "%.1f MB/s", bps / MB_S);
        }
        // 512000 gives "500 KB/s"; anything under 512 bytes/s shows "0 KB/s".
        long rounded = Math.round(bps / 1024.0);
        return rounded + " KB/s";
    }

    public static final SpeedTierPalette DEFAULT = new SpeedTierPalette(DEFAULT_THRESHOLDS, DEFAULT_COLORS);

    public enum SpeedTier { T1, T2, T3, T4 }

    private final double[] thresholds;
    private final String[] colors;

    private SpeedTierPalette(double[] thresholds, String[] colors) {
        this.thresholds = thresholds;
        this.colors = colors;
    }

    /** Build a palette from config, falling back per field to the defaults. */
    public static SpeedTierPalette of(double[] t, String[] c) {
        // Thresholds must be three values, strictly descending and above zero. Accepted arrays are
        // cloned so later edits by the caller have no effect.
        boolean tOk = t != null && t.length == 3 && t[0] > t[1] && t[1] > t[2] && t[2] > 0;
        boolean cOk = c != null && c.length == 4 && allValidHex(c);
        return new SpeedTierPalette(tOk ? t.clone() : DEFAULT_THRESHOLDS, cOk ? c.clone() : DEFAULT_COLORS);
    }

    private static boolean allValidHex(String[] colors) {
        for (String color : colors) {
            // 6 or 8 hex digits after '#'; a single bad entry rejects all four colors.
            if (color == null || !color.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) {
                return false;
            }
        }
        return true;
    }

    /** Tier for a measured speed, by the configured floors (>= fast/mid/slow). */
    public SpeedTier tierFor(long bps) {
        // Floors are inclusive. With the defaults, 2 MB/s falls in T2 and 0.3 MB/s in T4.
        if (bps >= thresholds[0] * MB_S) {
            return SpeedTier.T1;
        }
        if (bps >= thresholds[1] * MB_S) {
            return SpeedTier.T2;
        }
        if (bps >= thresholds[2] * MB_S) {
            return SpeedTier.T3;
        }
        return SpeedTier.T4;
    }

    /** Hex color for a tier (e.g. "#2e7d32"). */
    public String colorFor(SpeedTier tier) {
        return colors[tier.ordinal()];
    }

}
