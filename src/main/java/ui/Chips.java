/*
 * Builds and restyles chips in a horizontal LinearLayout. add creates a focusable, clickable
 * TextView with density-scaled padding and an end margin, appends it, and styles it through
 * setSelected. setSelected can be called again later to switch a chip's look.
 */
package ui;

import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenledor.android.R;

/** Focusable text chips in a row, such as the season tabs; the selected one is filled. */
public final class Chips {

    private Chips() {
    }

    /** Appends a chip with the text to the row and returns it. */
    public static TextView add(LinearLayout row, String text, boolean selected) {
        TextView chip = new TextView(row.getContext());
        float density = row.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and converted to pixels: at density 2, the padding is 28 by 12 px
        // and the end margin is 16 px.
        int h = Math.round(14 * density);
        int v = Math.round(6 * density);
        chip.setPadding(h, v, h, v);
        chip.setText(text);
        chip.setFocusable(true);
        chip.setClickable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(Math.round(8 * density));
        row.addView(chip, lp);
        setSelected(chip, selected);
        return chip;
    }

    public static void setSelected(TextView chip, boolean selected) {
        chip.setSelected(selected);
        // A fresh drawable on each call keeps chips from sharing one background. Only the fill
        // depends on selected; at density 2 the radius is 32 px and the stroke 2 px.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(chip.getResources().getDisplayMetrics().density * 16);
        bg.setColor(ContextCompat.getColor(chip.getContext(), selected ? R.color.accent_primary : R.color.app_surface));
        bg.setStroke(Math.round(chip.getResources().getDisplayMetrics().density),
                ContextCompat.getColor(chip.getContext(), R.color.card_stroke_selected));
        chip.setBackground(bg);
        chip.setTextColor(ContextCompat.getColor(chip.getContext(), R.color.app_text));
    }
}
