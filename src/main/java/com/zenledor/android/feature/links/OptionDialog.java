package com.zenledor.android.feature.links;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import app.ui.binding.IconRowBinding;
import com.zenledor.android.R;
import ui.dialog.BottomSheetDialogBuilder;

import java.util.List;

/**
 * Dialog for selecting from a list of options with icons.
 */
public abstract class OptionDialog {

	/**
	 * Callback interface for option selection.
	 */
	public interface OptionCallback<T> {
		
		/**
		 * Called when an option is selected.
		 * 
		 * @param value The selected value
		 * @param saveChoice Whether the choice should be saved
		 */
		void onSelected(T value, boolean saveChoice);
	}
	
	/**
	 * Represents an option in the dialog.
	 */
	public static final class Option<T> {
        /**
         * The fields are package-private and final. An Option is fixed once built.
         */
        final String label;
        final int iconRes;
        final T item;
        final boolean selected;

        public Option(T item, String label, int iconRes, boolean selected) {
            this.item = item;
            this.label = label;
            this.iconRes = iconRes;
            this.selected = selected;
        }
    }
    
    /**
     * Binds data to a view row.
     */
    private static void bindOption(Activity activity, IconRowBinding row, 
    		Option option, boolean highlight) {
    	row.iconView.setImageResource(option.iconRes);
        row.primaryText.setText(option.label);
        // INVISIBLE keeps the row height the same whether or not the option is marked selected.
        row.secondaryText.setVisibility(option.selected ? View.VISIBLE : View.INVISIBLE);

        // Only the first option gets the highlighted background and tinted icon.
        if (highlight) {
        	row.getRoot().setBackgroundResource(R.drawable.native_item_bg);
        	row.iconView.setBackgroundResource(R.drawable.bg_card);
        	ImageViewCompat.setImageTintList(row.iconView, ColorStateList.valueOf(
        			ContextCompat.getColor(activity, R.color.text_secondary)));
        }
    }
    
    /**
     * Handles option selection.
     */
    private static void onOptionClicked(BottomSheetDialogBuilder dialog,
    		OptionCallback callback, Option option, CheckBox selection, View v) {
        // The dialog is dismissed before the callback runs. The checkbox state is read even when
        // the checkbox is hidden.
        dialog.dismiss();
        callback.onSelected(option.item, selection.isChecked());
    }

	/**
	 * Shows a dialog with a list of options.
	 * 
	 * @param activity The activity context
	 * @param title The dialog title
	 * @param message The dialog message
	 * @param options The list of options to display
	 * @param callback Callback for when an option is selected
	 */
    static <T> void show(Activity activity, String title, String message, 
    		List<Option<T>> options, OptionCallback<T> callback) {
    	// This variant always shows the save-choice checkbox.
    	showOptionDialog(activity, title, message, options, true, callback);
    }
    
    /**
	 * Shows a dialog with a list of options.
	 * 
	 * @param activity The activity context
	 * @param title The dialog title
	 * @param message The dialog message
	 * @param options The list of options to display
	 * @param showCheck Whether to show the "save choice" checkbox
	 * @param callback Callback for when an option is selected
	 */
    public static void showOptionDialog(Activity activity, String title, String message, 
    		List options, boolean showCheck, OptionCallback callback) {
        BottomSheetDialogBuilder dialog = BottomSheetDialogBuilder.create(activity, title).setMessage(message);
        View content = dialog.inflateCustom(R.layout.dialog_options2);
        LinearLayout rowsContainer = content.findViewById(R.id.optionsContainer);
        CheckBox saveCheck = content.findViewById(R.id.saveCheck);
        saveCheck.setVisibility(showCheck ? View.VISIBLE : View.GONE);

        float density = activity.getResources().getDisplayMetrics().density;
        // 10dp spacing is used between rows and between the two cards of a row. For example,
        // density 3.0 gives 30 px.
        int spacing = Math.round(10f * density);

        LinearLayout currentRow = null;
        for (int i = 0; i < options.size(); i++) {
            // Options are laid out two per row. Each even index starts a new horizontal row, so 5
            // options make 3 rows.
            if (i % 2 == 0) {
                currentRow = new LinearLayout(rowsContainer.getContext());
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                rowParams.bottomMargin = spacing;
                rowsContainer.addView(currentRow, rowParams);
            }

            Option option = (Option) options.get(i);
            IconRowBinding cardBinding = IconRowBinding.inflate(dialog.getInflater(), currentRow, false);
            bindOption(activity, cardBinding, option, i == 0);
            cardBinding.getRoot().setOnClickListener(v -> 
            		onOptionClicked(dialog, callback, option, saveCheck, v));

            // Only the second card of a row gets a start margin, which leaves the gap between the
            // two cards.
            if (i % 2 == 1) {
                LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) 
                		cardBinding.getRoot().getLayoutParams();
                cardParams.setMarginStart(spacing);
            }

            currentRow.addView(cardBinding.getRoot());
        }

        // With an odd count, the last row holds one card. A weight-1 Space fills the second cell
        // so the layout matches the full rows.
        if (options.size() % 2 == 1 && currentRow != null) {
            ViewGroup.MarginLayoutParams spaceParams = new LinearLayout.LayoutParams(0, 1, 1f);
            spaceParams.setMarginStart(spacing);
            currentRow.addView(new Space(activity), spaceParams);
        }

        dialog.show();
    }
}
