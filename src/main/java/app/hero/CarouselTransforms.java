package app.hero;

/**
 * Pure-math for the 3D carousel. Takes a linear signed offset and returns
 * the visual properties for the page.
 */
abstract class CarouselTransforms {

    /** Visual properties for a page at a given signed offset. */
    static final class PageTransform {
        final float rotation;       // degrees (rotationY)
        final float scale;          // 0.5..1
        final float alpha;          // 0..1
        final float translationX;   // in multiples of the page width
        final float translationZ;   // in dp (for elevation/shadow)

        PageTransform(float rotation, float scale, float alpha,
                             float translationX, float translationZ) {
            this.rotation = rotation;
            this.scale = scale;
            this.alpha = alpha;
            this.translationX = translationX;
            this.translationZ = translationZ;
        }
    }

    /**
     * Calculates transform values for a page at the given linear signed offset.
     *
     * @param posLinear signed offset from center, where 0=center, 1=next, -1=prev.
     * @return the property values to apply to the view.
     */
    static PageTransform compute(float posLinear) {
        // Offsets are in page widths. Rotation and the first scale/alpha step saturate one page
        // away, because within is capped at 1. Only the max(0, a - 1) terms keep growing after
        // that.
        float a = Math.abs(posLinear);
        float sign = Math.signum(posLinear);
        float within = Math.min(a, 1f);

        // A positive offset (the next page) turns by a negative angle. Its full tilt of -52
        // degrees is reached at a >= 1.
        float rotation = -sign * 52f * within;
        // For example, at a = 2 the scale is 1 - 0.16 - 0.10 = 0.74. The 0.5 floor is reached at a
        // = 4.4.
        float scale = 1f - 0.16000003f * within - Math.max(0f, a - 1f) * 0.10f;
        scale = Math.max(0.5f, scale);
        // At a = 2 alpha is 1 - 0.15 - 0.35 = 0.5. From 2.5 onward it is 0 outright instead of
        // following the formula.
        float alpha = a >= 2.5f
            ? 0f
            : 1f - within * 0.14999998f - Math.max(0f, a - 1f) * 0.35f;
        alpha = Math.max(0f, alpha);
        float translationX = -sign * 0.42f * a;
        // Elevation falls linearly from 12 dp at the center to 0 at 2.5 pages and beyond. For
        // example, a = 1 gives 7.2.
        float translationZ = Math.max(0f, 12f * (1f - a / 2.5f));

        return new PageTransform(rotation, scale, alpha, translationX, translationZ);
    }
}
