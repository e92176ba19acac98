/*
 * Builds a multi-select filter dialog inside a FocusOverlay, with one checkbox row per filter
 * option plus an OK button and a clear button. Each checkbox is preset from option.selected and
 * carries the option key as its tag. OK collects the keys of the checked boxes in row order, while
 * clear reports an empty set. Both buttons dismiss the overlay before calling back. Rows and
 * buttons get the FocusScaler focus effect.
 */
package app.picker;

import app.focus.FocusScaler;
import app.ui.common.FocusOverlay;
import app.ui2.TextDrawables;
import app.util.TextFormatter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.zenledor.android.R;
import com.zenledor.android.feature.links.LinkFilters;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class CheckboxDialog {

    public interface CheckboxSelectionCallback {
        void onSelected(@NonNull Set<String> selectedKeys);
    }

    public static FocusOverlay create(
            @NonNull FragmentActivity context,
            @NonNull CharSequence title,
            @NonNull List<LinkFilters.FilterOption> options,
            @NonNull CheckboxSelectionCallback callback) {

        View groupView = LayoutInflater.from(context).inflate(R.layout.dialog_checkbox_group, null, false);
        ViewGroup itemContainer = groupView.findViewById(R.id.checkbox_options_container);

        // Kept in the same order as options, so the reported keys follow display order; an empty
        // options list gives no rows, and OK then reports an empty set.
        List<CheckBox> checkBoxes = new ArrayList<>(options.size());
        for (LinkFilters.FilterOption option : options) {
            View row = LayoutInflater.from(context).inflate(R.layout.item_checkbox_option, itemContainer, false);
            CheckBox checkbox = row.findViewById(R.id.option_checkbox);
            checkbox.setChecked(option.selected);
            // confirmSelection reads this tag back and casts it to String.
            checkbox.setTag(option.key);

            TextView label = row.findViewById(R.id.option_label);
            label.setText(option.label);

            TextView count = row.findViewById(R.id.option_count);
            // The count is hidden for zero or negative values, though its text is still set.
            count.setVisibility(option.count > 0 ? android.view.View.VISIBLE : android.view.View.GONE);
            count.setText(context.getString(R.string.filter_count, TextFormatter.formatNumber(option.count)));

            // Clicking anywhere on the row toggles its checkbox, so the row acts as the focus and
            // click target.
            row.setOnClickListener(v -> toggleBox(checkbox, v));
            FocusScaler.applyFocusScale(row);

            itemContainer.addView(row);
            checkBoxes.add(checkbox);
        }

        TextView okButton = groupView.findViewById(R.id.checkbox_ok);
        TextView clearButton = groupView.findViewById(R.id.checkbox_cancel);

        TextDrawables.setStartDrawable(
                clearButton,
                R.drawable.ic_confirm,
                16f,
                R.color.confirm_icon_tint
        );

        FocusScaler.applyFocusScale(okButton);
        FocusScaler.applyFocusScale(clearButton);

        // The overlay is created before the button listeners are attached, because both listeners
        // need it to dismiss the dialog.
        FocusOverlay overlay = FocusOverlay.createWithMessage(
                context,
                R.drawable.ic_filter_dialog,
                title,
                groupView
        );

        okButton.setOnClickListener(v -> confirmSelection(checkBoxes, overlay, callback, v));
        clearButton.setOnClickListener(v -> clearSelection(overlay, callback, v));

        return overlay;
    }

    private static void confirmSelection(
            @NonNull List<CheckBox> checkBoxes,
            @NonNull FocusOverlay overlay,
            @NonNull CheckboxSelectionCallback callback,
            @NonNull View v) {

        // LinkedHashSet keeps row order and collapses repeated keys; for example, checked rows
        // keyed "a", "b", "a" report {a, b}.
        Set<String> selectedKeys = new LinkedHashSet<>();
        for (CheckBox checkbox : checkBoxes) {
            if (checkbox.isChecked()) {
                selectedKeys.add((String) checkbox.getTag());
            }
        }

        // The overlay is dismissed before the callback runs, so the callback sees the dialog
        // already closed.
        overlay.dismiss();
        callback.onSelected(selectedKeys);
    }

    private static void toggleBox(@NonNull CheckBox checkbox, @NonNull View v) {
        checkbox.toggle();
    }

    private static void clearSelection(
            @NonNull FocusOverlay overlay,
            @NonNull CheckboxSelectionCallback callback,
            @NonNull View v) {

        overlay.dismiss();
        // Clear reports an empty set, which matches confirming with nothing checked.
        callback.onSelected(new LinkedHashSet<>());
    }
}
