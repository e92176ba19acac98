/*
 * Pure helpers for pinch and double-tap zoom: the scale is kept between 1x and 4x, and pan offsets
 * are held inside the enlarged content.
 */
package app.ui2;

public abstract class ZoomMath {
    public static float clampScale(float raw) {
        return Math.max(1f, Math.min(4f, raw));
    }

    public static float clampOffset(float offset, float scale, float viewSize) {
        // Example: scale 2 on a 1000 px view allows offsets from -500 to 500; at scale 1 or below
        // the offset is forced to 0.
        float maxOffset = Math.max(0f, (scale - 1f) * viewSize / 2f);
        return Math.max(-maxOffset, Math.min(maxOffset, offset));
    }

    public static float stepFor(float currentScale) {
        // Double-tap toggles: a view already zoomed past 1.01 goes back to 1, otherwise it zooms
        // to 2.5.
        return currentScale > 1.01f ? 1f : 2.5f;
    }

    public static float computeFocusOffset(float currentOffset, float newScale, float oldScale, float focus, float viewSize) {
        // Keeps the focus point fixed by shifting by the scale change times the focus's distance
        // from the centre, such as 0 + (2 - 1) * (800 - 500), which is 300.
        return currentOffset + (newScale - oldScale) * (focus - viewSize / 2f);
    }
}
