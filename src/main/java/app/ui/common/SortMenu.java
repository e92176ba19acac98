/*
 * Builds a vertical column of chips from the options and shows it in a FocusOverlay with the sort
 * icon and title. Each chip closes the overlay and reports its option's key to the listener. The
 * class is abstract and has only static members, so it is used without instances.
 */
package app.ui.common;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenledor.android.R;

import java.util.List;

/** A D-pad sort menu: one chip per option inside a {@link FocusOverlay}; picking one closes it. */
public abstract class SortMenu {

    /** Receives the key of the picked option. */
    public interface SortListener {
        void onSortSelected(String key);
    }

    public static final class Option {
        public final String key;
        public final String label;
        /**
         * Several options may be selected; only the first selected one gets focus.
         */
        public final boolean selected;

        public Option(String key, String label, boolean selected) {
            this.key = key;
            this.label = label;
            this.selected = selected;
        }
    }

    public static void showMenu(Fragment fragment, List<Option> options, SortListener listener) {
        LinearLayout column = new LinearLayout(fragment.requireContext());
        column.setOrientation(LinearLayout.VERTICAL);
        // The chips stand centred under the overlay's title.
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView selectedChip = null;
        TextView[] chips = new TextView[options.size()];
        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            chips[i] = ChipViews.createChip(column, option.label, option.selected);
            if (option.selected && selectedChip == null) selectedChip = chips[i];
        }
        // Created after the chips, because the click listeners below capture this overlay.
        FocusOverlay overlay = FocusOverlay.create(fragment, R.drawable.ic_sort_filled_24, R.string.sort_by, column);
        for (int i = 0; i < options.size(); i++) {
            String key = options.get(i).key;
            // Dismiss runs before the callback, so the listener runs after the overlay has been
            // told to close.
            chips[i].setOnClickListener(v -> {
                overlay.dismiss();
                listener.onSortSelected(key);
            });
        }
        // The selected option takes focus; otherwise the overlay focuses its first chip.
        if (selectedChip != null) {
            TextView focusTarget = selectedChip;
            // Posted rather than called at once, so focus is requested after the current UI work,
            // once the column has been placed in the overlay.
            column.post(focusTarget::requestFocus);
        }
    }
}
