/*
 * Builds one clickable 40dp child view per color and paints each as a layered oval drawable.
 * Selection is a single index shared by setColors, setSelectedIndex and clicks, and every change
 * rebuilds the backgrounds of all swatches through updateSelection. A click selects the swatch
 * first and then notifies the listener; setSelectedIndex changes the selection silently.
 */
package com.zenledor.android.core.ui;

import app.util.TextFormatter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.zenledor.android.R;

/**
 * A row of circular color swatches; the selected swatch gets a thicker stroke and an outer ring.
 */
public class SwatchRow extends LinearLayout {

    public interface OnSwatchListener {
        void onSwatchSelected(int index);
    }

    /**
     * Each child at position i is painted from colors[i], so the child count and array length must
     * match.
     */
    private int[] colors = new int[0];
    /**
     * -1 means no swatch is selected; any index that matches no child also leaves every swatch
     * unselected.
     */
    private int selectedIndex = -1;

    private OnSwatchListener swatchListener;

    public SwatchRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    public void setColors(int[] colorValues) {
        // Cloning means later edits to the caller's array do not change the swatches; a null array
        // throws here.
        colors = colorValues.clone();
        // All children are rebuilt, while selectedIndex is kept, so the same position stays
        // selected if it still exists.
        removeAllViews();
        int size = dpToPx(40);
        for (int i = 0; i < colors.length; i++) {
            View swatch = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            // A 4dp start margin goes only between swatches, not before the first one.
            if (i > 0) params.setMarginStart(dpToPx(4));
            swatch.setLayoutParams(params);
            swatch.setClickable(true);
            swatch.setFocusable(true);
            // Content descriptions number the swatches from 1, while listener indices start at 0.
            swatch.setContentDescription(getContext().getString(R.string.swatch_number, TextFormatter.format(i + 1)));
            final int index = i;
            swatch.setOnClickListener(v -> onSwatchClicked(index, v));
            addView(swatch);
        }
        // This gives the new children their backgrounds using the current selection.
        updateSelection();
    }

    public void setOnSwatch(OnSwatchListener listener) {
        this.swatchListener = listener;
    }

    /** Selects a swatch without notifying the listener. */
    public void setSelectedIndex(int index) {
        // There is no bounds check; an out-of-range index simply highlights nothing.
        selectedIndex = index;
        updateSelection();
    }

    private void onSwatchClicked(int index, View view) {
        setSelectedIndex(index);
        // Selection is applied before the callback, so the listener sees the row already updated.
        if (swatchListener != null) swatchListener.onSwatchSelected(index);
    }

    private void updateSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean selected = i == selectedIndex;
            child.setBackground(createSwatchDrawable(colors[i], selected));
            child.setSelected(selected);
        }
    }

    private Drawable createSwatchDrawable(int color, boolean selected) {
        GradientDrawable core = new GradientDrawable();
        core.setShape(GradientDrawable.OVAL);
        core.setColor(color);
        // Math.max keeps the unselected stroke at least 1 px when rounding 1dp yields 0, for
        // example at density 0.4.
        int strokeWidth = selected ? dpToPx(3) : Math.max(1, dpToPx(1));
        int strokeColor = selected ? ContextCompat.getColor(getContext(), R.color.accent)
                : ContextCompat.getColor(getContext(), R.color.white_18);
        core.setStroke(strokeWidth, strokeColor);

        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.TRANSPARENT);
        if (selected) {
            ring.setStroke(dpToPx(3), ContextCompat.getColor(getContext(), R.color.accent2));
        }

        // The ring is drawn first and sits behind the color core.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{ring, core});
        int inset = dpToPx(3);
        // The core is inset 3dp on each side; the selected ring's 3dp stroke fills that gap. At
        // density 2 a 80 px swatch has a 68 px core.
        layerDrawable.setLayerInset(1, inset, inset, inset, inset);
        return layerDrawable;
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
