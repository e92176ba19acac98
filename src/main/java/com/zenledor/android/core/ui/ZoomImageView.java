/*
 * Zooms and pans by changing the view's own scaleX/Y and translationX/Y, not the image matrix. All
 * touches go to a pinch detector and a gesture detector. Pinch and drag paths go through
 * applyZoom, which clamps the scale and offsets with ZoomMath and records the scale. A double tap
 * animates to ZoomMath's step scale with a zero offset, and updates the stored scale only when the
 * animation ends. While zoomed or multi-touch, the parent is asked not to intercept the touches.
 */
package com.zenledor.android.core.ui;

import app.ui2.ZoomMath;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that supports pinch-zoom scaling, panning when zoomed, and double-tap to step the
 * zoom level.
 */
public final class ZoomImageView extends AppCompatImageView {

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private Runnable singleTapListener;
    /**
     * Mirrors the applied scale; during a double-tap animation it still holds the old value until
     * the end action runs.
     */
    private float scale = 1f;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.FIT_CENTER);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new scale is the current one times the pinch factor, clamped by ZoomMath;
                // the offsets are then derived from the old and new scales, the focus point and
                // the view size.
                float newScale = ZoomMath.clampScale(scale * detector.getScaleFactor());
                float newX = ZoomMath.computeFocusOffset(getTranslationX(), scale, newScale,
                        detector.getFocusX(), getWidth());
                float newY = ZoomMath.computeFocusOffset(getTranslationY(), scale, newScale,
                        detector.getFocusY(), getHeight());
                applyZoom(newScale, newX, newY);
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float target = ZoomMath.stepFor(scale);
                // The animation resets the translation to zero, and the scale field is updated
                // only in the end action.
                animate().scaleX(target).scaleY(target).translationX(0).translationY(0)
                        .setDuration(200).withEndAction(() -> updateScale(target)).start();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At scale 1 or below, the drag is not consumed and there is no panning.
                if (scale <= 1f) return false;
                // distanceX is previous minus current position, so subtracting it moves the view
                // with the finger.
                applyZoom(scale, getTranslationX() - distanceX, getTranslationY() - distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleTapListener != null) { singleTapListener.run(); return true; }
                return false;
            }
        });
    }

    private void updateScale(float value) {
        scale = value;
    }

    private void applyZoom(float newScale, float newX, float newY) {
        // The offsets are clamped against this new scale, so the order of these steps matters.
        scale = ZoomMath.clampScale(newScale);
        setScaleX(scale);
        setScaleY(scale);
        setTranslationX(ZoomMath.clampOffset(newX, scale, getWidth()));
        setTranslationY(ZoomMath.clampOffset(newY, scale, getHeight()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so a pinch and a drag can be recognised in the same
        // stream.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Once the scale is back to 1 with a single finger, the parent can take over touches
        // again.
        boolean intercepts = scale > 1f || event.getPointerCount() > 1;
        getParent().requestDisallowInterceptTouchEvent(intercepts);
        // Every event is consumed, so touches never pass through to views behind this one.
        return true;
    }

    public boolean isZoomed() {
        return scale > 1f;
    }

    public void setOnSingleTap(Runnable listener) {
        this.singleTapListener = listener;
    }

    public void resetZoom() {
        // Cancelling first stops a running double-tap animation from continuing to change the
        // scale after the reset.
        animate().cancel();
        applyZoom(1f, 0f, 0f);
    }
}
