/*
 * Shows a single-choice list inside a BottomSheetDialogBuilder, with a confirm button that reports
 * the chosen Item to a listener. The full list is kept in items, while the adapter holds the list
 * currently displayed, which may be filtered. Selection is tracked by id in selectedId, so it
 * survives filtering. Tapping a row moves the selection and rebinds only the old and new rows, and
 * lists longer than eight items get a search field that submits a filtered copy. Confirm dismisses
 * the dialog and calls the listener only when the selected id exists in the full list.
 */
package ui.dialog;

import com.zenledor.android.R;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.List;

public final class SearchableListDialog {

    /**
     * An unfiltered copy of the caller's list. It is the source for filtering and for resolving
     * the confirmed item.
     */
    private final List items;

    private final ItemAdapter adapter = new ItemAdapter();

    /**
     * Id of the highlighted row. If no item has this id, nothing is highlighted and confirm
     * reports nothing.
     */
    private long selectedId;

    private final BottomSheetDialogBuilder dialog;

    /**
     * Rows are matched by id and redrawn only when the id or title differs. Selection is not part
     * of this comparison, so updateSelection has to notify the changed rows itself.
     */
    private static final DiffUtil.ItemCallback<Item> diffCallback = new DiffUtil.ItemCallback<Item>() {

        @Override
        public boolean areContentsTheSame(Item oldItem, Item newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(Item oldItem, Item newItem) {
            return oldItem.id == newItem.id;
        }

    };

    private SearchableListDialog(Activity activity, CharSequence title, List items,
                                 long initialSelection, int positiveButtonText,
                                 ItemSelectListener listener) {
        this.items = new ArrayList(items);
        this.selectedId = initialSelection;
        this.dialog = BottomSheetDialogBuilder.create(activity, title);

        View content = this.dialog.inflateCustom(R.layout.searchable_list_dialog_016c);
        RecyclerView list = content.findViewById(R.id.list);
        TextView empty = content.findViewById(R.id.empty_0102);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(this.adapter);

        // Turning off change animations lets selection changes redraw rows in place, without the
        // default cross-fade.
        if (list.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) list.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        DividerItemDecoration divider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.divider_list);
        if (dividerDrawable != null) {
            divider.setDrawable(dividerDrawable);
        }
        list.addItemDecoration(divider);

        if (ItemFilter.shouldShowSearch(items.size())) {
            EditText search = content.findViewById(R.id.search);
            search.setVisibility(View.VISIBLE);
            search.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Filtering always starts from the full list, never from what is on screen.
                    final List filtered = ItemFilter.filterItems(SearchableListDialog.this.items, s.toString());
                    // The empty label is updated in the commit callback, so it reflects the list
                    // that was actually applied.
                    adapter.submitList(filtered, () -> updateEmptyState(empty, filtered));
                }

                private static void updateEmptyState(TextView empty, List filtered) {
                    empty.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
                }

            });
            // Posted so it runs after the first layout. The list's height at that point becomes
            // its minimum, so filtering down to fewer rows does not shrink the sheet.
            list.post(() -> lockHeight(list));
        }

        this.adapter.submitList(new ArrayList(this.items));
        int selectedIndex = indexOfId(this.items, this.selectedId);
        // Row 0 is already visible and -1 means the id was not found, so the list scrolls only for
        // later positions.
        if (selectedIndex > 0) {
            list.scrollToPosition(selectedIndex);
        }

        TextView button = (TextView) this.dialog.inflateBottom(R.layout.searchable_list_dialog_018e);
        button.setText(positiveButtonText);
        button.setOnClickListener(view -> onConfirm(listener, view));
    }

    /**
     * Positions are looked up in the displayed list, because notifyItemChanged takes adapter
     * positions; a row hidden by the filter is skipped. For example, moving from id 5 at row 2 to
     * id 9 at row 4 notifies rows 2 and 4.
     */
    private void updateSelection(long selectedId) {
        if (selectedId == this.selectedId) {
            return;
        }
        // The old position must be found before selectedId is overwritten.
        int previousSelection = indexOfId(this.adapter.getCurrentList(), this.selectedId);
        this.selectedId = selectedId;
        if (previousSelection >= 0) {
            this.adapter.notifyItemChanged(previousSelection);
        }
        int currentSelection = indexOfId(this.adapter.getCurrentList(), selectedId);
        if (currentSelection >= 0) {
            this.adapter.notifyItemChanged(currentSelection);
        }
    }

    /**
     * A linear scan that returns the first matching position, or -1.
     */
    private static int indexOfId(List items, long id) {
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.get(i);
            if (item.id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void lockHeight(RecyclerView list) {
        list.setMinimumHeight(list.getHeight());
    }

    public static void show(Activity activity, CharSequence title, List items, long initialSelection, ItemSelectListener listener) {
        // Uses the default confirm string as the button text.
        showWithButtonText(activity, title, items, initialSelection, R.string.list_dialog_confirm, listener);
    }

    public static void showWithButtonText(Activity activity, CharSequence title, List items, long initialSelection, int positiveButtonText, ItemSelectListener listener) {
        final SearchableListDialog self = new SearchableListDialog(activity, title, items, initialSelection, positiveButtonText, listener);
        self.dialog.show();
    }

    private void onConfirm(ItemSelectListener listener, View view) {
        // Resolved against the full list, so a selection hidden by the current filter can still be
        // confirmed.
        int selectedIndex = indexOfId(this.items, this.selectedId);
        // The dialog is dismissed before the listener is called.
        this.dialog.dismiss();
        if (selectedIndex >= 0) {
            listener.onItemSelected((Item) this.items.get(selectedIndex));
        }
    }

    public static final class Item {

        public final long id;

        public final String title;

        public Item(long id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Items are equal when both id and title match; areContentsTheSame depends on this.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Item)) {
                return false;
            }
            Item item = (Item) obj;
            return this.id == item.id && this.title.equals(item.title);
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int the same way Long.hashCode does, then combines it
            // with the title's hash.
            return ((int) (this.id ^ (this.id >>> 32))) * 31 + this.title.hashCode();
        }

    }

    public interface ItemSelectListener {

        void onItemSelected(Item item);

    }

    private final class ItemAdapter extends ListAdapter<Item, ItemViewHolder> {

        /**
         * Selection is read from the outer selectedId at bind time, so rebinding a row is enough
         * to show a new selection.
         */
        public void bindItem(ItemViewHolder holder, int position) {
            Item item = this.getItem(position);
            boolean isSelected = item.id == selectedId; // 選択状態の判定
            holder.titleView.setText(item.title);
            holder.titleView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), isSelected ? R.color.accent_0019 : R.color.list_text_unchecked));
            // Bold or normal is applied to the typeface captured when the holder was created, so
            // repeated binds never stack styles.
            holder.titleView.setTypeface(Typeface.create(holder.titleTypeface, isSelected ? Typeface.BOLD : Typeface.NORMAL));
            // INVISIBLE keeps the check mark's space so that titles don't shift when selection
            // changes.
            holder.checkView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setSelected(isSelected);
        }

        private void onItemClicked(ItemViewHolder holder, View view) {
            // -1 is RecyclerView.NO_POSITION, for example when a row is tapped while it is being
            // removed.
            int position = holder.getBindingAdapterPosition();
            if (position != -1) {
                long id = this.getItem(position).id;
                updateSelection(id);
            }
        }

        ItemAdapter() {
            super(SearchableListDialog.diffCallback);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchable_list_dialog, parent, false);
            final ItemViewHolder holder = new ItemViewHolder(view);
            holder.itemView.setOnClickListener(v -> this.onItemClicked(holder, v));
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            bindItem(holder, position);
        }

    }

    private static final class ItemViewHolder extends RecyclerView.ViewHolder {

        final View checkView;

        /**
         * Typeface from the layout, kept as the base for the bold or normal styling applied on
         * each bind.
         */
        final Typeface titleTypeface;

        final TextView titleView;

        ItemViewHolder(final View view) {
            super(view);
            titleView = view.findViewById(R.id.title_view_0103);
            checkView = view.findViewById(R.id.check_view);
            titleTypeface = titleView.getTypeface();
        }

    }

}
