/*
 * Shows a dialog listing FilterState.Choice items and reports the chosen ones through a
 * SelectionListener, in one of three modes: single choice (a tap picks one item and closes), multi
 * choice with a local text filter, and multi choice whose items come from a RemoteLoader as the
 * user types. Picked items live in a map keyed by choice key, so a selection survives when the
 * visible list is filtered or replaced. The fragment's lifecycle dismisses the dialog when the
 * fragment is destroyed, and dismissing removes that observer and cancels any scheduled or running
 * remote load.
 */
package app.browse;

import com.zenledor.android.R;
import app.network.ApiCallback;
import app.network.LoadError;
import retrofit2.Call;
import app.ui2.TypefaceUtils;
import app.util.Debouncer;
import ui.dialog.DialogUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ChipPicker {
    private final Dialog dialog;
    private final SelectionAdapter adapter = new SelectionAdapter();
    private final boolean singleChoice;
    private final SelectionListener listener;
    /**
     * Keyed by Choice.key, so one entry per key; LinkedHashMap keeps insertion order, which is the
     * order the listener receives on confirm.
     */
    private final Map<String, FilterState.Choice> selected = new LinkedHashMap<>();
    private final TextView messageView;
    private final View progressView;
    /**
     * searchRemote cancels it before each post, so at most one fetch is waiting at any time.
     */
    private final Debouncer debouncer = new Debouncer(300L);
    /**
     * The Call of the latest remote load, kept so that a newer query or a dismiss can cancel it;
     * null when no load is tracked.
     */
    private Call pendingRequest;

    private interface TextListener {
        void onQueryChanged(String str);
    }

    /**
     * Must return the Call it starts and report through the callback; the returned Call is what
     * gets cancelled later.
     */
    public interface RemoteLoader {
        Call load(String str, ApiCallback<List<FilterState.Choice>> apiCallback);
    }

    public interface SelectionListener {
        void onSelected(List<FilterState.Choice> list);
    }

    /**
     * Builds and wires the whole view before any items are set; the static show methods fill the
     * selection and items afterwards and then show the dialog.
     */
    private ChipPicker(Fragment fragment, String title, SelectionListener listener, boolean singleChoice) {
        this.listener = listener;
        this.singleChoice = singleChoice;
        Context context = fragment.requireContext();
        this.dialog = DialogUtils.createBottomSheetDialog(fragment.requireActivity(), R.style.FilterBottomSheetDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.chip_picker, null);
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // Multi choice uses 85% of the screen height, so 2000 px gives 1700.
        // This value is passed as the height of the LayoutParams.
        int width = singleChoice ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (screenHeight * 0.85f);
        // For multi choice in a dialog that is not a BottomSheetDialog, the size is passed through
        // DialogUtils.clampWidth80 together with the screen height.
        if (!singleChoice && !(this.dialog instanceof BottomSheetDialog)) {
            width = DialogUtils.clampWidth80(screenHeight, width);
        }
        this.dialog.setContentView(view, new ViewGroup.LayoutParams(DialogUtils.createLayoutParams(context).width, width));
        // Single choice sizes the panel to its content and hides both the search field and the
        // confirm button, since a tap on an item confirms it.
        if (singleChoice) {
            View panel = view.findViewById(R.id.panel);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) panel.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.weight = 0.0f;
            panel.setLayoutParams(params);
            view.findViewById(R.id.search_input_042a).setVisibility(View.GONE);
            view.findViewById(R.id.view_0423).setVisibility(View.GONE);
        }
        // A plain dialog gets the sheet background and hides view_0424; a bottom sheet opens fully
        // expanded and skips the collapsed state when it is dragged down.
        if (!(this.dialog instanceof BottomSheetDialog)) {
            view.setBackgroundResource(R.drawable.bg_sheet);
            view.findViewById(R.id.view_0424).setVisibility(View.GONE);
        } else {
            BottomSheetBehavior<FrameLayout> behavior = ((BottomSheetDialog) this.dialog).getBehavior();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
        }
        ((TextView) view.findViewById(R.id.view_042b)).setText(title);
        this.messageView = view.findViewById(R.id.message_view);
        this.progressView = view.findViewById(R.id.progress_view);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(this.adapter);
        DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        Drawable divider = ContextCompat.getDrawable(context, R.drawable.divider_item);
        if (divider != null) {
            decoration.setDrawable(divider);
        }
        recyclerView.addItemDecoration(decoration);
        // Cancel only dismisses, so the listener is not called.
        view.findViewById(R.id.view_0422).setOnClickListener(v -> onCancelClicked(v));
        view.findViewById(R.id.view_0423).setOnClickListener(v -> onConfirmClicked(listener, v));
        // Dismisses the dialog if the fragment is destroyed while it is still open.
        DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                ChipPicker.this.dialog.dismiss();
            }
        };
        fragment.getLifecycle().addObserver(lifecycleObserver);
        // Runs on every kind of dismiss, so the observer is removed and pending remote work stops
        // however the dialog closes.
        this.dialog.setOnDismissListener(dialog -> onDialogDismissed(fragment, lifecycleObserver, dialog));
    }

    /**
     * Items already marked selected are seeded into the map, but a tap reports only the tapped
     * item.
     */
    public static void showSingleChoice(Fragment fragment, String title, List<FilterState.Choice> options, SelectionListener listener) {
        ChipPicker picker = new ChipPicker(fragment, title, listener, true);
        for (FilterState.Choice option : options) {
            if (option.selected) {
                picker.selected.put(option.key, option);
            }
        }
        picker.adapter.setItems(options);
        picker.dialog.show();
    }

    public static void showMultiChoice(Fragment fragment, String title, List<FilterState.Choice> options, SelectionListener listener) {
        ChipPicker picker = new ChipPicker(fragment, title, listener, false);
        for (FilterState.Choice option : options) {
            if (option.selected) {
                picker.selected.put(option.key, option);
            }
        }
        picker.adapter.setItems(options);
        // Each text change refilters the full original options list, not the list currently shown.
        picker.bindSearchWatcher(query -> {
            applyFilter(picker, options, query);
        });
        picker.dialog.show();
    }

    /**
     * Returns without binding when the search field is absent from the dialog's view tree.
     */
    private void bindSearchWatcher(TextListener listener) {
        TextView searchInput = this.dialog.findViewById(R.id.search_input_042a);
        if (searchInput == null) {
            return;
        }
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.onQueryChanged(s.toString());
            }
        });
    }

    /**
     * Case-insensitive substring match on the label using Locale.ROOT: " Dra " becomes "dra" and
     * matches "Drama". A blank query returns the same list instance, not a copy.
     */
    static List<FilterState.Choice> filterByQuery(List<FilterState.Choice> options, String query) {
        String normalized = query.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return options;
        }
        List<FilterState.Choice> filtered = new ArrayList<>();
        for (FilterState.Choice option : options) {
            if (option.label.toLowerCase(Locale.ROOT).contains(normalized)) {
                filtered.add(option);
            }
        }
        return filtered;
    }

    private static void applyFilter(ChipPicker picker, List<FilterState.Choice> options, String query) {
        picker.showResults(filterByQuery(options, query));
    }

    /**
     * Starts empty, with only the hint showing; nothing loads until the user types.
     */
    public static void showRemoteSearch(Fragment fragment, String title, RemoteLoader loader, SelectionListener listener) {
        ChipPicker picker = new ChipPicker(fragment, title, listener, false);
        picker.showMessage(R.string.filter_search_hint);
        picker.bindSearchWatcher(query -> {
            runRemoteSearch(picker, loader, query);
        });
        picker.dialog.show();
    }

    private static void runRemoteSearch(ChipPicker picker, RemoteLoader loader, String query) {
        picker.searchRemote(loader, query.trim());
    }

    /**
     * The earlier scheduled fetch and request are dropped first, so a late response to an old
     * query cannot replace results for a newer one.
     */
    private void searchRemote(RemoteLoader loader, String query) {
        this.debouncer.cancel();
        cancelPendingRequest();
        // Measured on the trimmed text, so "a" or " b " clears the list and shows the hint again,
        // while "ab" schedules a load.
        if (query.length() < 2) {
            this.adapter.setItems(Collections.emptyList());
            this.progressView.setVisibility(View.GONE);
            showMessage(R.string.filter_search_hint);
            return;
        }
        this.debouncer.post(() -> fetchRemote(loader, query));
    }

    private void cancelPendingRequest() {
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
            this.pendingRequest = null;
        }
    }

    /**
     * Runs from the debouncer, so it is reached only for a query of at least two characters that
     * has not been superseded.
     */
    private void fetchRemote(RemoteLoader loader, String query) {
        this.progressView.setVisibility(View.VISIBLE);
        this.messageView.setVisibility(View.GONE);
        this.pendingRequest = loader.load(query, new LoadCallback(this));
    }

    /**
     * The picker is passed in explicitly and all view updates go through that reference.
     */
    class LoadCallback extends ApiCallback<List<FilterState.Choice>> {
        private final ChipPicker picker;

        LoadCallback(ChipPicker picker) {
            this.picker = picker;
        }

        @Override
        public void onSuccess(List<FilterState.Choice> data) {
            showLoadedItems(data);
        }

        /**
         * The message was already hidden by fetchRemote, so only an empty result needs to show
         * one.
         */
        public void showLoadedItems(List<FilterState.Choice> data) {
            picker.progressView.setVisibility(View.GONE);
            picker.adapter.setItems(data);
            if (data.isEmpty()) {
                picker.showMessage(R.string.filter_no_match);
            }
        }

        @Override
        public void onError(LoadError error) {
            picker.progressView.setVisibility(View.GONE);
            picker.showMessage(R.string.filter_options_failed);
        }
    }

    private void onCancelClicked(View v) {
        this.dialog.dismiss();
    }

    /**
     * The values are copied into a new list, so the listener's list does not change with the map
     * afterwards.
     */
    private void onConfirmClicked(SelectionListener listener, View v) {
        listener.onSelected(new ArrayList<>(this.selected.values()));
        this.dialog.dismiss();
    }

    /**
     * The dialog argument is unused; the cleanup applies to this picker's own state.
     */
    private void onDialogDismissed(Fragment fragment, DefaultLifecycleObserver lifecycleObserver, DialogInterface dialog) {
        fragment.getLifecycle().removeObserver(lifecycleObserver);
        this.debouncer.cancel();
        cancelPendingRequest();
    }

    /**
     * Used by the local filter: an empty result shows the no-match message, anything else hides
     * whatever message was showing.
     */
    private void showResults(List<FilterState.Choice> items) {
        this.adapter.setItems(items);
        if (items.isEmpty()) {
            showMessage(R.string.filter_no_match);
        } else {
            this.messageView.setVisibility(View.GONE);
        }
    }

    private void showMessage(int messageResId) {
        this.messageView.setText(messageResId);
        this.messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Inner class, so it reads the picker's selection map and mode directly when binding and
     * handling taps.
     */
    final class SelectionAdapter extends RecyclerView.Adapter<SelectionAdapter.ItemHolder> {
        private List<FilterState.Choice> items = Collections.emptyList();

        final class ItemHolder extends RecyclerView.ViewHolder {
            final View checkIcon;
            final TextView title;

            ItemHolder(View itemView) {
                super(itemView);
                this.title = itemView.findViewById(R.id.title_0429);
                this.checkIcon = itemView.findViewById(R.id.check_icon);
            }
        }

        private SelectionAdapter() {
        }

        @Override
        public SelectionAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewTypeId) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chip_picker_00b9, parent, false));
        }

        @Override
        public void onBindViewHolder(SelectionAdapter.ItemHolder holder, int position) {
            FilterState.Choice item = this.items.get(position);
            holder.title.setText(item.label);
            // Checked state comes from the selection map by key, so it stays correct when the same
            // item appears at a different position after filtering.
            boolean checked = ChipPicker.this.selected.containsKey(item.key);
            // INVISIBLE keeps the icon's space so that titles stay aligned whether or not they are
            // checked.
            holder.checkIcon.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            holder.title.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), checked ? R.color.chip_checked_text : R.color.list_text_unchecked));
            TypefaceUtils.setBoldTypeface(holder.title, checked);
            // The click listener is set again on each bind so that it captures the item now at
            // this position.
            holder.itemView.setOnClickListener(view -> onItemClicked(item, holder, view));
        }

        /**
         * In single choice the map is not updated; the tapped item goes straight to the listener.
         */
        private void onItemClicked(FilterState.Choice item, ItemHolder holder, View view) {
            if (ChipPicker.this.singleChoice) {
                ChipPicker.this.listener.onSelected(Collections.singletonList(item));
                ChipPicker.this.dialog.dismiss();
                return;
            }
            // Toggle: remove if already selected, otherwise add
            if (ChipPicker.this.selected.remove(item.key) == null) {
                ChipPicker.this.selected.put(item.key, item);
            }
            // Only this row is rebound, which redraws its check icon, color and typeface from the
            // updated map.
            notifyItemChanged(holder.getBindingAdapterPosition());
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Stores the list reference as is and rebinds every row.
         */
        void setItems(List<FilterState.Choice> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }
}
