/*
 * Renders the home screen as a vertical list of rows, each with its own horizontal RecyclerView
 * and CatalogAdapter. DiffUtil matches rows by id, so a reloaded row with the same id is updated
 * in place. All inner lists share one RecycledViewPool, letting item views move between rows.
 * Scroll positions are saved per row id when a row view is recycled and restored when that id is
 * bound again.
 */
package home;

import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.zenledor.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.catalog.CatalogAdapter;

/**
 * Vertical list of {@link ImpressionSet} rows, each a titled horizontal list of catalog items.
 * A row's scroll position is kept by row id while its view is recycled.
 */
public final class RowsAdapter extends ListAdapter<ImpressionSet, RowsAdapter.RowHolder> {

    private static final DiffUtil.ItemCallback<ImpressionSet> DIFF = new DiffUtil.ItemCallback<ImpressionSet>() {
        @Override
        public boolean areItemsTheSame(@NonNull ImpressionSet a, @NonNull ImpressionSet b) {
            // Rows with the same id are one row, even when their title or items changed.
            return a.id.equals(b.id);
        }

        @Override
        public boolean areContentsTheSame(@NonNull ImpressionSet a, @NonNull ImpressionSet b) {
            // List.equals compares the items element by element with each item's equals.
            return a.title.equals(b.title) && a.items.equals(b.items);
        }
    };

    private final RequestManager glide;
    private final CatalogAdapter.CatalogListener listener;
    private final RecyclerView.RecycledViewPool itemPool = new RecyclerView.RecycledViewPool();
    /**
     * Keyed by row id; written on recycle and read on bind.
     */
    private final Map<String, Parcelable> scrollStates = new HashMap<>();

    public RowsAdapter(RequestManager glide, CatalogAdapter.CatalogListener listener) {
        super(DIFF);
        this.glide = glide;
        this.listener = listener;
    }

    /** Replaces the rows; commitCallback runs once the new list is shown. */
    public void submit(List rows, @Nullable Runnable commitCallback) {
        // Unchecked cast: rows must hold only ImpressionSet values.
        submitList((List<ImpressionSet>) rows, commitCallback);
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catalog_row, parent, false);
        // Each holder gets its own CatalogAdapter, built once here and reused for every row later
        // bound to it.
        RowHolder holder = new RowHolder(view, new CatalogAdapter(glide, listener));
        holder.list.setLayoutManager(new LinearLayoutManager(parent.getContext(), RecyclerView.HORIZONTAL, false));
        holder.list.setRecycledViewPool(itemPool);
        holder.list.setAdapter(holder.adapter);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        ImpressionSet row = getItem(position);
        holder.rowId = row.id;
        holder.title.setText(row.title);
        // An empty title hides the header view instead of leaving a blank line.
        holder.title.setVisibility(row.title.isEmpty() ? View.GONE : View.VISIBLE);
        holder.adapter.submitList(row.items);
        Parcelable state = scrollStates.get(row.id);
        RecyclerView.LayoutManager lm = holder.list.getLayoutManager();
        if (state != null && lm != null) {
            lm.onRestoreInstanceState(state);
        } else if (lm != null) {
            lm.scrollToPosition(0);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RowHolder holder) {
        RecyclerView.LayoutManager lm = holder.list.getLayoutManager();
        if (holder.rowId != null && lm != null) {
            // Saving on recycle is what lets a row come back at the same place after scrolling off
            // screen.
            scrollStates.put(holder.rowId, lm.onSaveInstanceState());
        }
        super.onViewRecycled(holder);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final RecyclerView list;
        final CatalogAdapter adapter;
        String rowId;

        RowHolder(View itemView, CatalogAdapter adapter) {
            super(itemView);
            this.title = itemView.findViewById(R.id.row_title);
            this.list = itemView.findViewById(R.id.row_list);
            this.adapter = adapter;
        }
    }
}
