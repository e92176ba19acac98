/*
 * Draws a round buffering indicator: a filled disc, a track ring, and an arc. The arc sweeps
 * clockwise from the top by a 1–99 percentage, with the number centred inside. At 0 it becomes a
 * fixed 60° arc that rotates while the view stays visible. onSizeChanged computes the square ring
 * bounds that onDraw reads.
 */
package com.zenledor.android.feature.player;

import com.zenledor.android.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.Locale;

/**
 * Circular buffering indicator: a percentage ring, or a spinning arc while no percentage is known.
 */
public final class BufferRingView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private int progress;

    private float toPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public BufferRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = toPx(6);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.af_black_a63));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.player_glass_highlight));
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.player_glass_fill));
        textPaint.setColor(ContextCompat.getColor(context, R.color.player_glass_icon));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics()));
        textPaint.setTypeface(Typeface.create(isInEditMode() ? null : ResourcesCompat.getFont(context, R.font.m_3_bold), Typeface.BOLD));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // This radius is the inner edge of the 6 dp stroke, so the disc fills the ring without
        // covering it. At density 1 in a 48 px view, the bounds are 42 px wide and the radius is
        // 21 − 3 = 18.
        float radius = ringBounds.width() / 2f - toPx(6) / 2f;
        canvas.drawCircle(cx, cy, radius, backgroundPaint);
        canvas.drawOval(ringBounds, trackPaint);

        if (progress > 0) {
            // The sweep is 3.6° per percent from 12 o'clock, so 25 gives a quarter ring.
            canvas.drawArc(ringBounds, -90f, progress * 3.6f, false, progressPaint);
            // Ascent is negative, so subtracting half of descent plus ascent centres the text's
            // height on cy.
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(String.format(Locale.US, "%d%%", progress), cx, baseline, textPaint);
        } else {
            // No percentage yet: a 60° arc turns once every 1.2 s.
            float startAngle = (System.currentTimeMillis() % 1200) * 360f / 1200f - 90f;
            // For example, 300 ms into a cycle gives 300 × 0.3 − 90 = 0°, so the arc starts at 3
            // o'clock.
            canvas.drawArc(ringBounds, startAngle, 60f, false, progressPaint);
            // Redraws chain only while VISIBLE, so hiding the view stops the loop until something
            // invalidates it again.
            if (getVisibility() == VISIBLE) postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The largest centred square is inset by half the stroke so the stroke stays inside the
        // view. A 100×60 view gives a 60 px square starting at x = 20.
        float inset = toPx(6) / 2f;
        float size = Math.min(w, h);
        float left = (w - size) / 2f;
        float top = (h - size) / 2f;
        ringBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    public void setPercent(int percent) {
        // Values are clamped to 0–99, so 100 shows as 99 and any value ≤ 0 switches to the
        // spinner. A redraw happens only when the value changes.
        int clamped = Math.max(0, Math.min(99, percent));
        if (clamped != progress) { progress = clamped; invalidate(); }
    }
}
