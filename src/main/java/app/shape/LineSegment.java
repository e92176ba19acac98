package app.shape;

/**
 * A segment of a blob shape that is just a straight line.
 */
public class LineSegment {
    /**
     * Subclasses that draw an arc override this to return true.
     */
    boolean isArc() {
        return false;
    }

    /**
     * Draws this segment into the given path.
     *
     * @param leftGlyphBounds  Unused by a straight segment
     * @param startX           Horizontal position of the segment
     * @param endX             Unused by a straight segment
     */
    public void drawSegment(float leftGlyphBounds, float startX, float endX, PathSink consumer) {
        // The line always goes to y = 0.
        consumer.lineTo(startX, 0f);
    }
}
