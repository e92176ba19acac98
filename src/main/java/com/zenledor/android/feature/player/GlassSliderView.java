/*
 * Draws a vertical pill slider: a translucent rounded background, an optional tinted icon at the
 * top, and a narrow track. The track's gradient fill rises from the bottom in proportion to
 * value/max. onSizeChanged lays out the pill, track and gradient that onDraw and touch handling
 * use. A press inside the pill captures the drag and maps each y position to a value. The listener
 * hears only touch-driven changes.
 */
package com.zenledor.android.feature.player;

import com.zenledor.android.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public final class GlassSliderView extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final RectF trackRect = new RectF();
    private final RectF valueRect = new RectF();
    private Drawable icon;
    private int max = 100;
    private int value;
    private OnValueChangeListener listener;

    public interface OnValueChangeListener {
        void onValueChanged(int value);
    }

    public GlassSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.af_transparent_white_a52));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(toPx(1));
        borderPaint.setColor(ContextCompat.getColor(context, R.color.af_transparent_white_a24));
        trackPaint.setColor(ContextCompat.getColor(context, R.color.af_black_a63));

        if (attrs != null) {
            // The icon may come from the standard android:src attribute in XML.
            TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
            Drawable iconDrawable = array.getDrawable(0);
            array.recycle();
            setIcon(iconDrawable);
        }
        setFocusable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of half the width gives semicircular ends when the pill is taller than it is
        // wide.
        float radius = bounds.width() / 2f;
        canvas.drawRoundRect(bounds, radius, radius, backgroundPaint);
        canvas.drawRoundRect(bounds, radius, radius, borderPaint);
        if (icon != null) {
            // The 18 dp icon sits 12 dp below the pill top, matching the space onSizeChanged
            // reserves above the track.
            int iconSize = (int) toPx(18);
            int left = (int) ((getWidth() - iconSize) / 2f);
            int top = (int) (bounds.top + toPx(12));
            icon.setBounds(left, top, left + iconSize, top + iconSize);
            icon.draw(canvas);
        }
        float trackRadius = trackRect.width() / 2f;
        canvas.drawRoundRect(trackRect, trackRadius, trackRadius, trackPaint);
        // For example, a 118 dp track at 50 of 100 fills 59 dp up from the bottom.
        float fillHeight = trackRect.height() * value / max;
        if (fillHeight > 0) {
            valueRect.set(trackRect.left, trackRect.bottom - fillHeight, trackRect.right, trackRect.bottom);
            canvas.drawRoundRect(valueRect, trackRadius, trackRadius, valuePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The pill is capped at 170 dp and centred vertically. Half of the 1 dp border is inset so
        // the stroke is not clipped.
        float height = Math.min(h, toPx(170));
        float top = (h - height) / 2f;
        float stroke = toPx(1) / 2f;
        bounds.set(stroke, top + stroke, w - stroke, top + height - stroke);
        // With an icon, the track starts 12 + 18 + 10 = 40 dp down and ends 12 dp above the
        // bottom, so a 170 dp pill gets a 118 dp track. Math.max stops a short view from inverting
        // the track.
        float iconBlock = icon == null ? 0 : toPx(18) + toPx(10);
        float trackTop = top + toPx(12) + iconBlock;
        float trackBottom = top + height - toPx(12);
        float centerX = w / 2f;
        trackRect.set(centerX - toPx(6) / 2f, trackTop, centerX + toPx(6) / 2f, Math.max(trackTop, trackBottom));
        // The gradient depends on the track's coordinates, so it is rebuilt on every size change.
        valuePaint.setShader(new LinearGradient(
                0, trackRect.bottom, 0, trackRect.top,
                ContextCompat.getColor(getContext(), R.color.player_glass_track),
                ContextCompat.getColor(getContext(), R.color.player_glass_highlight),
                Shader.TileMode.CLAMP));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the pill returns false so the gesture goes elsewhere. A press
                // inside blocks parent interception until the finger lifts or the gesture is
                // cancelled.
                if (!bounds.contains(event.getX(), event.getY())) return false;
                getParent().requestDisallowInterceptTouchEvent(true);
                setValueFromY(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                setValueFromY(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setIcon(Drawable drawable) {
        if (drawable != null) {
            // mutate keeps the tint from reaching other users of the same drawable. The icon's
            // presence also shifts the track that onSizeChanged lays out.
            drawable = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(), R.color.player_glass_icon));
        }
        icon = drawable;
        requestLayout();
        invalidate();
    }

    public void setMax(int max) {
        // The floor of 1 keeps the division by max in onDraw defined.
        this.max = Math.max(1, max);
        invalidate();
    }

    public void setOnChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public void setValue(int value) {
        // Clamped to the range 0 to max, and the listener is not notified.
        this.value = Math.max(0, Math.min(max, value));
        invalidate();
    }

    private void setValueFromY(float y) {
        if (trackRect.height() <= 0) return;
        // Measured upward from the track bottom and clamped. With bottom 200, height 100 and max
        // 100, y = 150 gives 0.5 and a value of 50.
        float fraction = Math.max(0f, Math.min(1f, (trackRect.bottom - y) / trackRect.height()));
        int next = Math.round(fraction * max);
        if (next == value) return;
        value = next;
        invalidate();
        if (listener != null) listener.onValueChanged(value);
    }

    private float toPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
