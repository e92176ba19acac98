/*
 * Turns a vertical drag into progress, a shrink factor and a dismiss decision. The distance limit
 * is 22% of a reference dimension, never less than 1, and the velocity limit is 1000 times
 * density.
 */
package app.ui2;

public final class SwipeThresholds {

    private final double maxDistance;
    private final double maxVelocity;

    public SwipeThresholds(float referenceDimension, float density) {
        this.maxDistance = Math.max(1.0, 0.22 * referenceDimension);
        this.maxVelocity = 1000.0 * density;
    }

    /**
     * dx comes before dy. True only for an unhandled move that passes the threshold and runs
     * mostly along y.
     */
    public static boolean isVerticalSwipe(boolean alreadyHandled, float dx, float dy, float threshold) {
        return !alreadyHandled
                && Math.abs(dy) > threshold
                && Math.abs(dy) > Math.abs(dx);
    }

    private static double clampUnit(float value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    public float getDistanceProgress(float dy) {
        // For example, with a reference of 1000 the limit is 220, so a dy of -110 gives progress
        // 0.5 and anything past 220 stays at 1.
        return (float) Math.min(1.0, Math.abs(dy) / maxDistance);
    }

    public float getScaleFactor(float progress) {
        // Progress is clamped to the range 0 to 1, so the scale runs from 1 down to about 0.85.
        return (float) (1.0 - 0.15000000000000002 * clampUnit(progress));
    }

    public boolean exceedsLimits(float dy, float velocityY) {
        return Math.abs(dy) > maxDistance || Math.abs(velocityY) > maxVelocity;
    }
}
