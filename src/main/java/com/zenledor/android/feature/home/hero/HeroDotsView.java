/*
 * Draws pagination dots in which the selected slot is a wider pill, filled by progress from 0 to
 * 1. setCount and setActiveProgress hold the state and request a layout or a redraw. onMeasure
 * gets a scale from computeScale, which shrinks the inactive dots and gaps but not the pill, so
 * the row fits. onDraw then lays out the slots from the start edge, mirrored in right-to-left
 * layouts.
 */
package com.zenledor.android.feature.home.hero;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import com.zenledor.android.R;

/** Renders and updates a progress-aware pagination cluster from carousel state. */
public final class HeroDotsView extends View {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final float dotSize;
    private final float selectedSize;
    private final float gap;
    private final float dotHeight;
    private final float radius;

    private int count;
    private int selectedIndex;
    private float progress;
    private float scale = 1f;

    @VisibleForTesting
    static float computeScale(int count, float availableWidth, float dotSize,
                              float selectedSize, float gap) {
        // Shrink inactive dots and gaps so the row fits the available width.
        float inactiveWidth = (count - 1) * (dotSize + gap);
        // For example, with count 5, dot 6, gap 5 and pill 22, the inactive part is 4 × 11 = 44,
        // so the row needs 66. Fewer than two dots, or a width of 0 (unknown), keeps a scale of 1.
        if (count < 2 || availableWidth <= 0 || inactiveWidth + selectedSize <= availableWidth) {
            return 1f;
        }
        // At a width of 50 the scale is (50 − 22) / 44 ≈ 0.636. At a width of 22 or less it is
        // clamped to 0, and the inactive dots collapse.
        return Math.max(0f, (availableWidth - selectedSize) / inactiveWidth);
    }

    public HeroDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        // These sizes are dp converted to pixels. The height equals the dot size, and the 3dp
        // radius is half the 6dp height, which gives round ends.
        dotSize = 6f * density;
        selectedSize = 22f * density;
        gap = 5f * density;
        dotHeight = dotSize;
        radius = 3f * density;

        progressPaint.setColor(ContextCompat.getColor(context, R.color.hero_dot_selected));
        dotPaint.setColor(ContextCompat.getColor(context, R.color.on_background_tertiary));
        selectedPaint.setColor(ContextCompat.getColor(context, R.color.accent_muted));
        // Decorative; hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @MainThread
    public void setCount(int count) {
        // Only a change in count triggers a new layout, because the measured width depends on it.
        if (count != this.count) {
            this.count = count;
            requestLayout();
            invalidate();
        }
    }

    @MainThread
    public void setActiveProgress(int position, float progress) {
        // Progress is clamped to 0..1. A change of 0.002 or less at the same position skips the
        // redraw, while a new position always redraws. If the position is not between 0 and count
        // − 1, no slot is drawn as active.
        float clamped = Math.max(0f, Math.min(1f, progress));
        // Skip redraws for negligible progress changes.
        if (position != selectedIndex || Math.abs(clamped - this.progress) > .002f) {
            selectedIndex = position;
            this.progress = clamped;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED mode is passed as width 0, which yields scale 1 and the full preferred
        // width.
        int availableWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? 0 : MeasureSpec.getSize(widthMeasureSpec);
        scale = computeScale(count, availableWidth, dotSize, selectedSize, gap);
        // At scale 1, five dots need 22 + 4 × 11 = 66px; resolveSize then fits this to the measure
        // spec.
        float preferredWidth = count <= 0 ? 0f
                : selectedSize + ((count - 1) * (dotSize + gap) * scale);
        setMeasuredDimension(resolveSize((int) Math.ceil(preferredWidth), widthMeasureSpec),
                resolveSize((int) Math.ceil(dotHeight), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        float top = (getHeight() - dotHeight) / 2f;
        // In right-to-left layouts, drawing starts at the right edge and moves leftward.
        float start = rtl ? getWidth() : 0f;

        for (int slot = 0; slot < count; slot++) {
            boolean active = slot == selectedIndex;
            // Only the inactive dots are scaled; the pill keeps its full width.
            float width = active ? selectedSize : dotSize * scale;
            if (rtl) start -= width;
            float end = start + width;

            bounds.set(start, top, end, top + dotHeight);
            canvas.drawRoundRect(bounds, radius, radius, active ? selectedPaint : dotPaint);
            if (active && progress > 0f) {
                // Fill from the start edge of the current layout direction.
                float fill = width * progress;
                // The fill grows from the start edge, which is the right end in right-to-left
                // layouts.
                float fillStart = rtl ? end - fill : start;
                float fillEnd = rtl ? end : start + fill;
                bounds.set(fillStart, top, fillEnd, top + dotHeight);
                canvas.drawRoundRect(bounds, radius, radius, progressPaint);
            }

            // The scaled gap is skipped before the next slot; after the last slot it lands outside
            // the drawn row.
            if (rtl) start -= gap * scale;
            else start = end + (gap * scale);
        }
    }
}
