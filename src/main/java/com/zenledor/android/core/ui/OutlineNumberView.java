/*
 * Draws a formatted integer as stroked text twice at the same baseline. The first pass uses a
 * wider, translucent dark stroke that carries a blurred drop shadow, and the second draws the
 * narrower stroke in the styled color on top. The constructor configures the top paint, then
 * copies and widens it for the under pass. onMeasure and onDraw share one inset (half the wide
 * stroke plus padding), so the measured box and the draw position agree. setNumber re-lays out and
 * redraws only when the formatted string changes.
 */
package com.zenledor.android.core.ui;

import app.util.TextFormatter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.inbox.StyleableIds;

import com.zenledor.android.R;

/**
 * A bold number drawn as outlined text over a wider, translucent stroke that casts a soft shadow.
 */
public final class OutlineNumberView extends View {

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Serves as both the blur radius of the shadow layer and extra room around the text; 6dp, so
     * 12 px at density 2.
     */
    private final float padding;
    private final float shadowOffset;
    private String text = "";

    public OutlineNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        Typeface typeface = Typeface.create(ResourcesCompat.getFont(context, R.font.googlesansflex), Typeface.BOLD);
        float textSize = getResources().getDimension(R.dimen.text_medium);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.OutlineNumberView);
        // Index 0 of the styled attributes gives the color of the top stroke; it defaults to white
        // when the attribute is absent.
        int fillColor = a.getColor(0, ContextCompat.getColor(context, R.color.white));
        a.recycle();

        this.padding = 6 * density;
        this.shadowOffset = 2 * density;

        int shadow = ContextCompat.getColor(context, R.color.black);

        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(3 * density);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setColor(fillColor);

        // Copies typeface, size, stroke style and join, so both passes trace identical glyph
        // outlines; this must come after textPaint is fully configured.
        outlinePaint.set(textPaint);
        // At density 2 the top stroke is 6 px and this one is 11 px, leaving a 2.5 px dark rim on
        // each side.
        outlinePaint.setStrokeWidth(textPaint.getStrokeWidth() + 2.5f * density);
        // Alpha 115 of 255 is roughly 45 percent; the shadow color below uses 153, roughly 60
        // percent.
        outlinePaint.setColor(Color.argb(115, Color.red(shadow), Color.green(shadow), Color.blue(shadow)));
        outlinePaint.setShadowLayer(padding, 0, shadowOffset,
                Color.argb(153, Color.red(shadow), Color.green(shadow), Color.blue(shadow)));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Example at density 2: 11 / 2 + 12 = 17.5 px on every side.
     */
    private float getInset() {
        return outlinePaint.getStrokeWidth() / 2f + padding;
    }

    public void setNumber(int number) {
        String display = TextFormatter.format(number);
        // Equal strings return early, which skips a layout pass and a redraw.
        if (display.equals(text)) return;
        text = display;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getInset();
        // The baseline sits one inset plus the shadow offset above the bottom edge, matching the
        // height reserved in onMeasure.
        float y = getHeight() - getInset() - shadowOffset;
        canvas.drawText(text, x, y, outlinePaint);
        canvas.drawText(text, x, y, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int inset = (int) Math.ceil(getInset());
        // Example at density 2: the inset rounds up to 18, so the width is the measured text plus
        // 36 px.
        int width = (int) Math.ceil(textPaint.measureText(text)) + inset * 2;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Only the ascent is reserved above the baseline, plus room for the shadow offset.
        int height = (int) Math.ceil(-metrics.ascent + shadowOffset) + inset * 2;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
