/*
 * Draws a full faint track circle and, over it, a clockwise arc from the top whose sweep is the
 * stored progress fraction. Both paints share a rounded stroke. onSizeChanged fits a square arc
 * box, inset by half the stroke, into the center of the view. setProgress clamps the input and
 * redraws only when the fraction or color actually changes.
 */
package com.zenledor.android.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zenledor.android.R;

/** A circular progress ring drawn with two stroked arcs. */
public final class ProgressRingView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    /**
     * Always kept in 0..1 by setProgress; it starts at 0, so no arc is drawn.
     */
    private float progress;

    public ProgressRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = getResources().getDimension(R.dimen.progress_ring_stroke);
        for (Paint paint : new Paint[]{trackPaint, progressPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        trackPaint.setColor(ContextCompat.getColor(context, R.color.white_15));
        progressPaint.setColor(ContextCompat.getColor(context, R.color.accent));
    }

    /** Sets the progress (clamped to 0..1) and the color of the progress arc. */
    public void setProgress(float fraction, int progressColor) {
        float clamped = Math.max(0f, Math.min(1f, fraction));
        // Exact float equality is used, so only an identical value and color skip the redraw.
        if (clamped == progress && progressPaint.getColor() == progressColor) return;
        progress = clamped;
        progressPaint.setColor(progressColor);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Insetting by half the stroke keeps the outer edge of the stroke inside the view.
        float inset = trackPaint.getStrokeWidth() / 2f;
        float size = Math.min(w, h);
        float offsetX = (w - size) / 2f;
        float offsetY = (h - size) / 2f;
        // Example: w = 100, h = 60, stroke 8 gives size 60, offsetX 20, offsetY 0, and bounds (24,
        // 4, 76, 56).
        arcBounds.set(offsetX + inset, offsetY + inset, offsetX + size - inset, offsetY + size - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(arcBounds, 0f, 360f, false, trackPaint);
        if (progress > 0f) {
            // -90 degrees is twelve o'clock; progress 0.25 sweeps 90 degrees clockwise, ending at
            // three o'clock.
            canvas.drawArc(arcBounds, -90f, 360f * progress, false, progressPaint);
        }
    }
}
