/*
 * Shows a bottom sheet with one checkbox row per FilterOption, each box pre-checked from the
 * option and tagged with its key. Apply collects the checked keys, in row order, into a
 * LinkedHashSet and hands them to the callback after dismissing. Clear hands over an empty set.
 * The callback runs only from those two buttons, so closing the sheet any other way reports
 * nothing.
 */
package com.zenledor.android.feature.links;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenledor.android.R;
import com.zenledor.android.feature.links.LinkFilters.FilterOption;
import ui.dialog.BottomSheetDialogBuilder;
import app.ui2.TextDrawables;
import app.util.TextFormatter;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Dialog for selecting multiple items from a list.
 */
public abstract class MultiSelectDialog {

	/**
	 * Callback interface for selection.
	 */
	public interface SelectionCallback {
		
		/**
		 * Called when items are selected.
		 * 
		 * @param selected The set of selected keys
		 */
		void onSelected(Set selected);
	}

	/**
	 * Tapping anywhere on the row flips its checkbox, so the whole row is the touch target.
	 */
	private static void toggleBox(CheckBox box, View v) {
		box.toggle();
	}

	private static void onConfirmClicked(CheckBox[] boxes, BottomSheetDialogBuilder dialog,
			SelectionCallback callback, View v) {
		// LinkedHashSet keeps the keys in option order and drops duplicate keys; the dialog is
		// dismissed before the callback runs.
		LinkedHashSet chosen = new LinkedHashSet();
		for (CheckBox box : boxes) {
			if (box.isChecked()) {
				chosen.add((String) box.getTag());
			}
		}
		dialog.dismiss();
		callback.onSelected(chosen);
	}
	
	/**
	 * Reports an empty selection rather than the current boxes, whatever is checked.
	 */
	private static void onClearClicked(BottomSheetDialogBuilder dialog, SelectionCallback callback, View v) {
		dialog.dismiss();
		callback.onSelected(new LinkedHashSet());
	}

    /**
     * Shows a multi-select dialog with the given options.
     * 
     * @param activity The activity context
     * @param title The dialog title
     * @param options The list of FilterOption items
     * @param callback Callback for when selections are made
     */
	public static void showMultiSelect(Activity activity, String title, 
			List options, SelectionCallback callback) {
		BottomSheetDialogBuilder dialog = BottomSheetDialogBuilder.create(activity, title).setMessage(
				activity.getString(R.string.pick_values_label));
		LayoutInflater inflater = dialog.getInflater();
		View content = dialog.inflateCustom(R.layout.dialog_multi_picker2);
		LinearLayout optionsContainer = content.findViewById(R.id.valuesContainer);
		// boxes shares indexes with options and is captured by the Apply listener, which reads
		// each box's tag as its key.
		CheckBox[] boxes = new CheckBox[options.size()];
		for (int i = 0; i < options.size(); i++) {
			FilterOption opt = (FilterOption) options.get(i);
			View row = inflater.inflate(R.layout.item_multi_pick, optionsContainer, false);
			CheckBox box = row.findViewById(R.id.check);
			box.setChecked(opt.selected);
			box.setTag(opt.key);
			((TextView) row.findViewById(R.id.label)).setText(opt.label);
			TextView countText = row.findViewById(R.id.count);
			// The count line is hidden for options with zero links; its text is still set.
			countText.setVisibility(opt.count > 0 ? View.VISIBLE : View.GONE);
			countText.setText(activity.getString(R.string.links_count_format, TextFormatter.format(opt.count)));
			row.setOnClickListener(v -> toggleBox(box, v));
			optionsContainer.addView(row);
			boxes[i] = box;
		}

		View footer = dialog.inflateBottom(R.layout.dialog_picker_buttons2);
		TextDrawables.setStartDrawable((TextView) 
				footer.findViewById(R.id.clearBtn), R.drawable.ic_replay, 16f, R.color.black);
		footer.findViewById(R.id.applyBtn).setOnClickListener(v -> onConfirmClicked(boxes, dialog, callback, v));
		footer.findViewById(R.id.clearBtn).setOnClickListener(v -> onClearClicked(dialog, callback, v));
		dialog.show();
	}
}
