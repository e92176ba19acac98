/*
 * Draws a corner as three path points: a left point, an apex at startX, and a mirrored right
 * point, all derived from one stored radius.
 */
package app.shape;

/**
 * This class represents a corner with an arc between the vertices
 * of the two sides.
 */
public final class CornerSegment extends LineSegment {

    private final float mReferenceFrameRadius;

    public CornerSegment(float referenceFrameRadius) {
        // The stored radius is slightly smaller than the given one.
        mReferenceFrameRadius = referenceFrameRadius - .001f;
    }

    @Override
    boolean isArc() {
        return true;
    }

    @Override
    public void drawSegment(float leftGlyphBounds, float startX, float endX, PathSink consumer) {
        // A distance of r·√2/2 gives √(r² − d²) = d too; for r = 10 both are about 7.07.
        float referenceDistanceFromEdge = (float) ((mReferenceFrameRadius * Math.sqrt(2)) / 2);
        float referenceTopOffset = (float) Math.sqrt(
                Math.pow(mReferenceFrameRadius, 2) - Math.pow(referenceDistanceFromEdge, 2)
        );
        // For r = 10 the apex is at y ≈ −4.14 and both ends at y ≈ 2.93.
        consumer.moveTo(
                -referenceDistanceFromEdge + startX,
                (float) -(mReferenceFrameRadius * Math.sqrt(2) - mReferenceFrameRadius)
                        + referenceTopOffset
        );
        consumer.lineTo(
                startX,
                (float) -(mReferenceFrameRadius * Math.sqrt(2) - mReferenceFrameRadius)
        );
        consumer.lineTo(
                referenceDistanceFromEdge + startX,
                (float) -(mReferenceFrameRadius * Math.sqrt(2) - mReferenceFrameRadius)
                        + referenceTopOffset);
    }
}
