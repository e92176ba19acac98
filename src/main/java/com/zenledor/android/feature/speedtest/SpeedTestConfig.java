package com.zenledor.android.feature.speedtest;

/**
 * Sampling parameters for the speed test.
 */
public final class SpeedTestConfig {

    /**
     * 15 s header timeout, 20 MiB cap, 6 s timeout: headerTimeoutMs 15000, maxBytes 20971520, timeoutMs 6000.
     */
    public static final SpeedTestConfig DEFAULT = create(15, 20, 6);

    public static SpeedTestConfig create(int headerTimeoutSeconds, int megabytes, int timeoutSeconds) {
        // Arguments follow the constructor order, not the field order: headerTimeoutMs, warmupMs,
        // bucketMs, and so on, with minOkBytes last at 262144.
        return new SpeedTestConfig(
                headerTimeoutSeconds * 1000L,
                1000,
                250,
                1000,
                5,
                0.15,
                2000,
                timeoutSeconds * 1000L,
                megabytes * 1024L * 1024,
                3000,
                256 * 1024);
    }

    /** Per-server transfer cap, at most 4 MiB; used by cost estimates. */
    public long getMaxBytes() {
        // With the default 20 MiB cap this gives 4194304.
        return Math.min(4L * 1024 * 1024, maxBytes);
    }

    public final long headerTimeoutMs;
    public final long minOkBytes;
    public final long bucketMs;
    public final long windowMs;
    public final int stableBuckets;
    public final double stableRatio;
    public final long stableMinMs;
    public final long timeoutMs;
    public final long maxBytes;
    public final long stallMs;
    public final long warmupMs;

    public SpeedTestConfig(
            long headerTimeoutMs,
            long warmupMs,
            long bucketMs,
            long windowMs,
            int stableBuckets,
            double stableRatio,
            long stableMinMs,
            long timeoutMs,
            long maxBytes,
            long stallMs,
            long minOkBytes
    ) {
        this.headerTimeoutMs = headerTimeoutMs;
        this.warmupMs = warmupMs;
        this.bucketMs = bucketMs;
        this.windowMs = windowMs;
        this.stableBuckets = stableBuckets;
        this.stableRatio = stableRatio;
        this.stableMinMs = stableMinMs;
        this.timeoutMs = timeoutMs;
        this.maxBytes = maxBytes;
        this.stallMs = stallMs;
        this.minOkBytes = minOkBytes;
    }
}
