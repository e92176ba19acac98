/*
 * Renders continue-watching rows from WatchItemMapper.WatchItem values, loads posters with the
 * supplied Glide request manager and hands taps to an ItemActionListener. ListAdapter diffs each
 * submitted list with diffCallback, so rows are matched by type and id and rebound only when their
 * text, progress or image change. Click listeners are attached once per view holder and read the
 * holder's current item at click time, so a recycled holder reports the item it is showing now.
 */
package com.zenledor.android.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.zenledor.android.R;

/**
 * Adapter for continue watching RecyclerView.
 * Uses ListAdapter + DiffUtil for efficient list updates.
 */
final class ContinueWatchingAdapter extends ListAdapter<com.zenledor.android.lists.WatchItemMapper.WatchItem,
        com.zenledor.android.lists.ContinueWatchingAdapter.ContinueWatchingViewHolder> {

    /**
     * Callbacks for a whole-row tap and for the row's remove button; the hosting activity decides
     * what each one does.
     */
    interface ItemActionListener {
        void onOpen(com.zenledor.android.lists.WatchItemMapper.WatchItem item);
        void onRemove(com.zenledor.android.lists.WatchItemMapper.WatchItem item);
    }

    /**
     * Static and stateless, so one instance serves every adapter. Identity is decided by
     * WatchItem.sameItem and content by WatchItem.sameContent.
     */
    private static final DiffUtil.ItemCallback<com.zenledor.android.lists.WatchItemMapper.WatchItem> diffCallback =
            new DiffUtil.ItemCallback<com.zenledor.android.lists.WatchItemMapper.WatchItem>() {
        @Override
        public boolean areItemsTheSame(@NonNull com.zenledor.android.lists.WatchItemMapper.WatchItem old,
                        @NonNull com.zenledor.android.lists.WatchItemMapper.WatchItem newItem) {
            return old.sameItem(newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull com.zenledor.android.lists.WatchItemMapper.WatchItem old,
                                   @NonNull com.zenledor.android.lists.WatchItemMapper.WatchItem newItem) {
            return old.sameContent(newItem);
        }
    };

    private final RequestManager glide;
    private final ItemActionListener listener;

    ContinueWatchingAdapter(@NonNull RequestManager glide, @NonNull ItemActionListener listener) {
        super(diffCallback);
        this.glide = glide;
        this.listener = listener;
    }

    @Override
    @NonNull
    public com.zenledor.android.lists.ContinueWatchingAdapter.ContinueWatchingViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_continue_watching, parent, false);
        com.zenledor.android.lists.ContinueWatchingAdapter.ContinueWatchingViewHolder holder =
                new com.zenledor.android.lists.ContinueWatchingAdapter.ContinueWatchingViewHolder(view);
        // Listeners are set here rather than in bindItem so each holder gets them only once; they
        // look up holder.item when clicked, not when created.
        view.setOnClickListener(v -> onItemClick(holder, v));
        holder.removeButton.setOnClickListener(v -> onRemoveClick(holder, v));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull com.zenledor.android.lists.ContinueWatchingAdapter.ContinueWatchingViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Stores the item on the holder first so clicks resolve to it. The subtitle view is hidden
     * when its string is empty, for example for a non-series entry whose progress text is empty.
     * The bar receives the per-mille value from progressPercent, from 0 to 1000.
     */
    public void bindItem(@NonNull com.zenledor.android.lists.ContinueWatchingAdapter.ContinueWatchingViewHolder holder, int position) {
        com.zenledor.android.lists.WatchItemMapper.WatchItem item = getItem(position);
        holder.item = item;
        holder.titleText.setText(item.title);
        holder.subtitleText.setText(item.subtitle);
        holder.subtitleText.setVisibility(item.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        holder.timeText.setText(item.details);
        holder.progressBar.setProgress(item.progress);
        holder.itemView.setContentDescription(item.title);
        // Loading into the same ImageView replaces any Glide request left from the holder's
        // previous item, and the placeholder colour shows until the new image arrives.
        glide.load(item.imageUrl)
                .centerCrop()
                .placeholder(R.color.poster_placeholder)
                .into(holder.poster);
    }

    /**
     * Ignores taps that arrive before the holder's first bind, while item is still null.
     */
    private void onItemClick(@NonNull ContinueWatchingViewHolder holder, View v) {
        boolean pressed = (holder.item != null);
        if (pressed) {
            listener.onOpen(holder.item);
        }
    }

    /**
     * Same null guard as onItemClick; the listener, not the adapter, decides what removal means.
     */
    private void onRemoveClick(@NonNull ContinueWatchingViewHolder holder, View v) {
        boolean pressed = (holder.item != null);
        if (pressed) {
            listener.onRemove(holder.item);
        }
    }

    static final class ContinueWatchingViewHolder extends RecyclerView.ViewHolder {

        final ImageView poster;
        final ProgressBar progressBar;
        final TextView titleText;
        final TextView subtitleText;
        final TextView timeText;
        final View removeButton;
        /**
         * Set by bindItem and read by the click listeners; null until the first bind.
         */
        com.zenledor.android.lists.WatchItemMapper.WatchItem item;

        ContinueWatchingViewHolder(@NonNull View itemView) {
            super(itemView);

            View posterContainer = itemView.findViewById(R.id.poster_container);
            // Clips the poster container to its outline so the image follows the container's
            // shape.
            posterContainer.setClipToOutline(true);

            poster = itemView.findViewById(R.id.poster);
            progressBar = itemView.findViewById(R.id.progress_bar);
            titleText = itemView.findViewById(R.id.title_text);
            subtitleText = itemView.findViewById(R.id.subtitle_text);
            timeText = itemView.findViewById(R.id.time_text);
            removeButton = itemView.findViewById(R.id.remove_button);
        }
    }
}
