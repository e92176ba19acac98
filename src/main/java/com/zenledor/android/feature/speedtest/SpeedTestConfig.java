package com.zenledor.android.feature.speedtest;

/**
 * Sampling parameters for the speed test.
 */
public final class SpeedTestConfig {

    /**
     * 15 s minimum, 20 MiB cap, 6 s timeout: minSeconds 15000, maxBytes 20971520, timeoutMs 6000.
     */
    public static final SpeedTestConfig DEFAULT = create(15, 20, 6);

    public static SpeedTestConfig create(int seconds, int megabytes, int timeoutSeconds) {
        // Arguments follow the constructor order, not the field order: minSeconds, maxSeconds,
        // chunkBytes, and so on, with bufferBytes last at 262144.
        return new SpeedTestConfig(
                seconds * 1000L,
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

    public final long minSeconds;
    public final long bufferBytes;
    public final long chunkBytes;
    public final long intervalMs;
    public final int parallelism;
    public final double tolerance;
    public final long warmupMs;
    public final long timeoutMs;
    public final long maxBytes;
    public final long stallMs;
    public final long maxSeconds;

    public SpeedTestConfig(
            long minSeconds,
            long maxSeconds,
            long chunkBytes,
            long intervalMs,
            int parallelism,
            double tolerance,
            long warmupMs,
            long timeoutMs,
            long maxBytes,
            long stallMs,
            long bufferBytes
    ) {
        this.minSeconds = minSeconds;
        this.maxSeconds = maxSeconds;
        this.chunkBytes = chunkBytes;
        this.intervalMs = intervalMs;
        this.parallelism = parallelism;
        this.tolerance = tolerance;
        this.warmupMs = warmupMs;
        this.timeoutMs = timeoutMs;
        this.maxBytes = maxBytes;
        this.stallMs = stallMs;
        this.bufferBytes = bufferBytes;
    }
}
