/*
 * Binds FavoriteItem rows into poster cards and forwards card taps and remove-button taps to the
 * Listener. The adapter keeps no copy of its data: getItemCount and bindItem read the list that
 * FavoritesActivity owns and mutates, so the activity must notify the adapter after every change
 * to that list.
 */
package com.zenledor.android.feature.favorites;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.zenledor.android.R;
import com.zenledor.android.core.ui.PosterCardView;

import java.util.List;

import folders.FavoriteItem;

/**
 * Renders one favorites row with remove affordance.
 */
final class FavoritesAdapter extends RecyclerView.Adapter {
    /**
     * Image loader owned by this component.
     */
    private final RequestManager imageLoader;
    /**
     * Items.
     */
    private final List<FavoriteItem> items;
    /**
     * Listener.
     */
    private final FavoritesAdapter.Listener listener;

    FavoritesAdapter(List<FavoriteItem> items, RequestManager imageLoader, Listener listener) {
        // The list is kept by reference, so removals made by the activity show up here once it has
        // notified the adapter.
        this.items = items;
        this.imageLoader = imageLoader;
        this.listener = listener;
    }

    @NonNull @Override
    public FavoritesAdapter.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_favorite_video, parent, false);
        return new FavoritesAdapter.ItemHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void onCardClicked(FavoriteItem item, View view) {
        listener.onOpen(item);
    }

    private void onRemoveClicked(FavoriteItem item, View view) {
        listener.onRemove(item);
    }

    /**
     * Listeners are replaced on every bind and capture the item at that position, so a recycled
     * holder never acts on an earlier row.
     */
    public void bindItem(FavoritesAdapter.ItemHolder holder, int position) {
        FavoriteItem item = items.get(position);

        holder.poster.bind(item.poster, imageLoader);
        holder.poster.setOnClickListener(view -> onCardClicked(item, view));
        holder.removeButton.setOnClickListener(view -> onRemoveClicked(item, view));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The raw adapter type delivers a plain ViewHolder; the cast holds because
        // onCreateViewHolder returns only ItemHolder.
        bindItem((ItemHolder) holder, position);
    }

    interface Listener {
        void onOpen(FavoriteItem item);
        void onRemove(FavoriteItem item);
    }

    /**
     * Looks up the poster and remove views once per holder rather than on every bind.
     */
    static final class ItemHolder extends RecyclerView.ViewHolder {
        final PosterCardView poster;
        final View removeButton;

        ItemHolder(@NonNull View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.poster);
            removeButton = itemView.findViewById(R.id.remove_button);
        }
    }
}
