package app.ui.common;

import app.focus.FocusScaler;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenledor.android.R;

/** Selectable chip views. */
public abstract class ChipViews {

    /**
     * Inflates a chip with the given label and selection state, applies
     * focus scaling and adds it to {@code parent}.
     */
    public static TextView createChip(ViewGroup parent,
            CharSequence label, boolean selected) {
        // Inflated with attachToRoot false, so it gets parent-typed layout params but is added
        // only after styling and focus scaling.
        TextView chip = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.include_filter_chip, parent, false);
        chip.setText(label);
        styleChip(chip, selected);
        FocusScaler.applyFocusScale(chip);
        parent.addView(chip);
        return chip;
    }

    /** Applies the selected/unselected chip background + text colour. */
    public static void styleChip(TextView chip, boolean selected) {
        // The selected state set here is what focusFirstOption checks via isSelected.
        chip.setSelected(selected);
        chip.setBackgroundResource(selected
                ? R.drawable.bg_chip_selected : R.drawable.bg_chip);
        chip.setTextColor(ContextCompat.getColor(chip.getContext(),
                selected ? R.color.on_primary : R.color.white));
    }
}
