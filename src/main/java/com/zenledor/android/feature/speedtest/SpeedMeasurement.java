package com.zenledor.android.feature.speedtest;

/**
 * One measured or failed server result. Everything but MEASURED counts as
 * failed.
 */
public final class SpeedMeasurement {
    public final MeasurementType type;
    public final long bps;
    public final String reason; // BROKEN only: html | 404 | ...
    public final long durationMs; // wall time of the measuring sample
    public enum MeasurementType { MEASURED, DOWN, BROKEN }

    /**
     * DOWN and BROKEN both count as failed.
     */
    public boolean isFailed() {
        return this.type != MeasurementType.MEASURED;
    }

    public static SpeedMeasurement measured(long bps) {
        // The factories leave durationMs at 0; only the package constructor sets it.
        return new SpeedMeasurement(MeasurementType.MEASURED, bps, null, 0);
    }

    public static SpeedMeasurement down() {
        return new SpeedMeasurement(MeasurementType.DOWN, 0, null, 0);
    }

    public static SpeedMeasurement broken(String reason) {
        return new SpeedMeasurement(MeasurementType.BROKEN, 0, reason, 0);
    }

    SpeedMeasurement(MeasurementType type, long bps, String reason, long durationMs) {
        this.type = type;
        this.bps = bps;
        this.reason = reason;
        this.durationMs = durationMs;
    }
}
