package app.ui2;

public final class SwipeThresholds {

    private final double maxDistance;
    private final double maxVelocity;

    public SwipeThresholds(float referenceDimension, float minRatio) {
        // Kept at 1 or more so getDistanceProgress never divides by zero; a reference of 1000
        // gives 220.
        this.maxDistance = Math.max(1.0, 0.22 * referenceDimension);
        this.maxVelocity = 1000.0 * minRatio;
    }

    /**
     * dy comes before dx. True only for an unhandled move that passes the threshold and runs
     * mostly along x.
     */
    public static boolean isHorizontalSwipe(boolean alreadyHandled, float dy, float dx, float threshold) {
        return !alreadyHandled
                && Math.abs(dx) > threshold
                && Math.abs(dx) > Math.abs(dy);
    }

    private static double clampUnit(float value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    public float getDistanceProgress(float dx) {
        return (float) Math.min(1.0, Math.abs(dx) / maxDistance);
    }

    /**
     * Progress 0 gives 1.0; progress 1 or above gives about 0.85.
     */
    public float getScaleFactor(float progress) {
        return (float) (1.0 - 0.15000000000000002 * clampUnit(progress));
    }

    public boolean exceedsLimits(float dx, float velocityRatio) {
        return Math.abs(dx) > maxDistance || Math.abs(velocityRatio) > maxVelocity;
    }
}
