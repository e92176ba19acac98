package com.zenledor.android.feature.speedtest;

/**
 * One measurement of one server's link.
 * <ul>
 *   <li>{@link #measured}     – the link answered, here is the speed.
 *   <li>{@link #brokenLink}   – this particular link is bad.
 *   <li>{@link #brokenServer} – the server is broken.
 *   <li>{@link #down}         – the link is dead.
 *   <li>{@link #aborted}      – the measurement was aborted.
 * </ul>
 */
public final class SpeedTestResult {
    /**
     * MEASURED is the only type that carries numbers; every other factory leaves bps, bytes and
     * durationMs at 0.
     */
    public enum SpeedResultType { MEASURED, BROKEN_LINK, BROKEN_SERVER, DOWN, ABORTED }

    public final SpeedResultType type;
    public final long bps;        // bytes per second, only when MEASURED
    public final long bytes;      // bytes actually read, only when MEASURED; 0 otherwise
    public final long durationMs; // wall time of the sample, only when MEASURED; 0 otherwise
    /**
     * Null for MEASURED, DOWN and ABORTED.
     */
    public final String reason;   // BROKEN_LINK / BROKEN_SERVER: "html", "404", ...

    public static SpeedTestResult measured(long bps, long bytes, long durationMs) {
        return new SpeedTestResult(SpeedResultType.MEASURED, bps, bytes, durationMs, null);
    }

    public static SpeedTestResult brokenLink(String reason) {
        return new SpeedTestResult(SpeedResultType.BROKEN_LINK, 0, 0, 0, reason);
    }

    public static SpeedTestResult brokenServer(String reason) {
        return new SpeedTestResult(SpeedResultType.BROKEN_SERVER, 0, 0, 0, reason);
    }

    public static SpeedTestResult down() {
        return new SpeedTestResult(SpeedResultType.DOWN, 0, 0, 0, null);
    }

    public static SpeedTestResult aborted() {
        return new SpeedTestResult(SpeedResultType.ABORTED, 0, 0, 0, null);
    }

    private SpeedTestResult(SpeedResultType type, long bps, long bytes, long durationMs, String reason) {
        this.type = type;
        this.bps = bps;
        this.bytes = bytes;
        this.durationMs = durationMs;
        this.reason = reason;
    }
}
