/*
 * Binds SearchItems rows into tv_item_suggestion views in a RecyclerView and turns each click into
 * one SearchResultListener call, chosen by the row's type. setItems replaces the whole list and
 * redraws it. Each holder remembers the row it last bound, so its click handler knows what to
 * dispatch.
 */
package com.zenledor.android.feature.tv.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.models.home_content.Video;
import com.zenledor.android.network.model.search.SuggestResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ItemViewHolder> {

    /**
     * Implemented by TvSearchFragment: a title row opens details, a person row opens a filtered
     * catalog, and the ALL row submits the full search.
     */
    interface SearchResultListener {
        void onVideoClick(Video video);
        void onPersonClick(SuggestResponse.Person person);
        void onSearchAll();
    }

    private final SearchResultListener listener;
    private List<SearchItems.SearchItem> items = Collections.emptyList();

    SearchResultsAdapter(SearchResultListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.tv_item_suggestion, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    void setItems(List<SearchItems.SearchItem> newItems) {
        // Copies the incoming list, so later changes to the caller's list don't alter what the
        // adapter reports. Every row is refreshed because no diff is computed.
        items = new ArrayList<>(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    final class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView subtitleView;
        /**
         * The row last passed to bind. It stays null until the first bind, and a click in that
         * state does nothing.
         */
        private SearchItems.SearchItem item;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvSuggestionTitle);
            subtitleView = itemView.findViewById(R.id.tvSuggestionSubtitle);
            // The listener is attached once per holder and reads item at click time, so a recycled
            // holder dispatches for whichever row it now shows.
            itemView.setOnClickListener(this::onItemClick);
        }

        void bind(SearchItems.SearchItem item) {
            this.item = item;

            titleView.setText(item.text);
            // The ALL row gets the secondary text color, while every title and person row gets the
            // primary color.
            int textColor = ContextCompat.getColor(
                    titleView.getContext(),
                    item.type == SearchItems.SearchItemType.ALL
                            ? R.color.text_secondary
                            : R.color.primary_condensed
            );
            titleView.setTextColor(textColor);

            subtitleView.setText(item.subtitle);
            // An empty subtitle, as on the ALL row, collapses the view with GONE so the title
            // stands alone.
            subtitleView.setVisibility(item.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        }

        private void onItemClick(View ignoredView) {
            dispatchClick();
        }

        private void dispatchClick() {
            if (item == null) {
                return;
            }
            switch (item.type) {
                case ALL:
                    listener.onSearchAll();
                    break;
                case TITLE:
                    if (item.video != null) {
                        listener.onVideoClick(item.video);
                    }
                    break;
                // PERSON shares the default branch, so any other type value is handled as a person
                // row and fires only when a person is attached.
                case PERSON:
                default:
                    if (item.person != null) {
                        listener.onPersonClick(item.person);
                    }
                    break;
            }
        }
    }
}
