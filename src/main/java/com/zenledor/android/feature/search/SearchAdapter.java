/*
 * Adapter for every section list. Each row's view type comes from Item.type: 0 is a header, 1 a
 * history row, 2 a chip row, and any other value a poster carousel. Taps on history rows, the
 * clear action, chips and posters go to the Listener. Each carousel row holds its own nested
 * PosterAdapter, and all carousels draw views from one shared pool. Diffing treats items with the
 * same key as the same row and compares them with equals for changes.
 */
package com.zenledor.android.feature.search;

import app.browse.PosterItem;
import app.home.RowLayouts;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.zenledor.android.R;
import com.zenledor.android.core.ui.PosterCardView;
import com.zenledor.android.feature.home.SectionHeaderView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

/**
 * Rows of the search sections: section headers, history rows, a chip row for
 * trending titles and a poster carousel for recent ones.
 */
final class SearchAdapter extends ListAdapter {
    interface Listener {
        void onHistorySelect(String query);
        void onHistoryRemove(String query);
        void onClearHistory();
        void onItemSelected(PosterItem item);
    }

    /**
     * Identity is the item's key, so a history row that moves keeps its view and only a changed
     * row is rebound.
     */
    private static final DiffUtil.ItemCallback<SearchItems.Item> ITEM_DIFF = new DiffUtil.ItemCallback<SearchItems.Item>() {
        @Override
        public boolean areContentsTheSame(@NonNull SearchItems.Item oldItem, @NonNull SearchItems.Item newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(@NonNull SearchItems.Item oldItem, @NonNull SearchItems.Item newItem) {
            return oldItem.key.equals(newItem.key);
        }
    };

    /**
     * A poster is the same item when both its type and its id match.
     */
    private static final DiffUtil.ItemCallback<PosterItem> CHIP_DIFF = new DiffUtil.ItemCallback<PosterItem>() {
        @Override
        public boolean areContentsTheSame(@NonNull PosterItem oldItem, @NonNull PosterItem newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(@NonNull PosterItem oldItem, @NonNull PosterItem newItem) {
            return oldItem.type.equals(newItem.type) && oldItem.id.equals(newItem.id);
        }
    };

    private final Listener listener;
    private final RequestManager imageLoader;
    /**
     * Shared by every carousel this adapter creates, so poster views can be recycled between them.
     */
    private final RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();

    SearchAdapter(Listener listener, RequestManager imageLoader) {
        super(ITEM_DIFF);
        this.listener = listener;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getItemViewType(int position) {
        // The type stored on the item picks the holder in onCreateViewHolder.
        return ((SearchItems.Item) getItem(position)).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
                return new SectionHolder(inflater.inflate(R.layout.search_adapter_00c9, parent, false));
            case 1:
                return new SuggestionHolder(inflater.inflate(R.layout.search_adapter_00ca, parent, false));
            case 2:
                return new ChipHolder(inflater.inflate(R.layout.search_adapter, parent, false));
            // Type 3 and any other unknown value both get a carousel.
            default:
                return new CarouselHolder(inflater.inflate(R.layout.search_adapter_00ce, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A carousel is bound by submitting the item's poster list to its nested adapter; the
        // other holders bind from the item itself.
        SearchItems.Item item = (SearchItems.Item) getItem(position);
        if (holder instanceof SectionHolder) {
            ((SectionHolder) holder).bind(item);
        } else if (holder instanceof SuggestionHolder) {
            ((SuggestionHolder) holder).bind(item);
        } else if (holder instanceof ChipHolder) {
            ((ChipHolder) holder).bind(item);
        } else {
            ((CarouselHolder) holder).posters.submitList(item.items);
        }
    }

    private final class SectionHolder extends RecyclerView.ViewHolder {
        private final SectionHeaderView header;
        private final TextView accessory;

        SectionHolder(@NonNull View itemView) {
            super(itemView);
            header = (SectionHeaderView) itemView;
            // The accessory is inflated once per header holder, and its click always asks the
            // listener to clear history.
            accessory = (TextView) LayoutInflater.from(itemView.getContext())
                    .inflate(R.layout.search_adapter_00c8, header, false);
            accessory.setOnClickListener(this::onAccessoryClick);
            header.setAccessory(accessory);
        }

        private void onAccessoryClick(View view) {
            listener.onClearHistory();
        }

        void bind(SearchItems.Item item) {
            header.setHeader(item.iconRes, header.getContext().getString(item.titleRes), null);
            // The accessory and its parent are hidden together. Among the built headers, only the
            // history header sets visible.
            accessory.setVisibility(item.visible ? View.VISIBLE : View.GONE);
            ((View) accessory.getParent()).setVisibility(item.visible ? View.VISIBLE : View.GONE);
        }
    }

    private final class SuggestionHolder extends RecyclerView.ViewHolder {
        private final TextView label;
        /**
         * Holds the bound row's query for the click handlers; a null query becomes an empty
         * string.
         */
        private String query = "";

        SuggestionHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.suggestion_label);
            itemView.setOnClickListener(this::onSelectClick);
            itemView.findViewById(R.id.suggestion_remove).setOnClickListener(this::onRemoveClick);
        }

        private void onSelectClick(View view) {
            listener.onHistorySelect(query);
        }

        private void onRemoveClick(View view) {
            listener.onHistoryRemove(query);
        }

        void bind(SearchItems.Item item) {
            query = item.query == null ? "" : item.query;
            label.setText(query);
        }
    }

    private final class ChipHolder extends RecyclerView.ViewHolder {
        private final ChipGroup chips;

        ChipHolder(@NonNull View itemView) {
            super(itemView);
            chips = itemView.findViewById(R.id.trending_chips);
        }

        void bind(SearchItems.Item item) {
            // Chips are rebuilt from scratch on every bind, with no diffing inside the row.
            chips.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(chips.getContext());
            for (PosterItem chipItem : item.items) {
                Chip chip = (Chip) inflater.inflate(R.layout.filter_dialog_fragment, chips, false);
                chip.setText(chipItem.title);
                chip.setChipIconResource(R.drawable.ic_search_chip);
                chip.setChipIconTintResource(R.color.accent_0019);
                chip.setChipIconVisible(true);
                chip.setEllipsize(TextUtils.TruncateAt.END);
                // Long titles are capped at a fixed width and ellipsized at the end.
                chip.setMaxWidth(chips.getResources()
                        .getDimensionPixelSize(R.dimen.search_chip_max_width));
                chip.setOnClickListener(view -> onChipClick(chipItem, view));
                chips.addView(chip);
            }
        }

        private void onChipClick(PosterItem chipItem, View view) {
            listener.onItemSelected(chipItem);
        }
    }

    private final class CarouselHolder extends RecyclerView.ViewHolder {
        /**
         * Each carousel holder owns one poster adapter, which lives as long as the holder.
         */
        final PosterAdapter posters = new PosterAdapter();

        CarouselHolder(@NonNull View itemView) {
            super(itemView);
            RecyclerView list = itemView.findViewById(R.id.row_carousel);
            // Sets up the row with the shared view pool.
            RowLayouts.setupRow(list, viewPool, itemView.getResources()
                    .getDimensionPixelSize(R.dimen.search_chip_icon_padding));
            list.setAdapter(posters);
        }
    }

    private final class PosterAdapter extends ListAdapter {
        PosterAdapter() {
            super(CHIP_DIFF);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                          int viewType) {
            PosterCardView card = (PosterCardView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.poster_row, parent, false);
            // The item is read from the card at click time, so a recycled card reports the poster
            // it currently shows. A card with no item is ignored.
            card.setOnClickListener(view -> onPosterClick(card, view));
            return new RecyclerView.ViewHolder(card) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((PosterCardView) holder.itemView).bind(
                    (PosterItem) getItem(position), imageLoader);
        }

        private void onPosterClick(PosterCardView card, View view) {
            PosterItem item = card.getItem();
            if (item != null) {
                listener.onItemSelected(item);
            }
        }
    }
}
