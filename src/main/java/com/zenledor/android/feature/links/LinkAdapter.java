/*
 * Shows StreamItem rows in a RecyclerView, diffing lists with StreamItem.DIFF_CALLBACK, and turns
 * each row's two buttons into calls on a LinkClickListener with that row's link. Display is handed
 * to an app.links.LinkViewHolder wrapping the same root view. This holder only tracks the bound
 * link and the secondary button's visibility.
 */
package com.zenledor.android.feature.links;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.links.LinkItem;
import app.links.StreamItem;

import app.ui.binding.CardRowBinding;

public final class LinkAdapter extends ListAdapter<StreamItem, LinkAdapter.LinkViewHolder> {
    private final LinkClickListener clickListener;

    public interface LinkClickListener {
        void onLinkClick(LinkItem link);
        void onLinkInfo(LinkItem link);
    }

    public LinkAdapter(LinkClickListener listener) {
        super(StreamItem.DIFF_CALLBACK);
        this.clickListener = listener;
    }

    @NonNull
    @Override
    public LinkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CardRowBinding binding = CardRowBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false);
        return new LinkViewHolder(binding, clickListener);
    }

    @Override
    public void onBindViewHolder(LinkViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    static final class LinkViewHolder extends RecyclerView.ViewHolder {
        private final CardRowBinding binding;
        private final app.links.LinkViewHolder linkInfo;
        /**
         * Rebound on each bind, so a recycled row reports its current link; it is null before the
         * first bind.
         */
        private LinkItem link;

        LinkViewHolder(@NonNull CardRowBinding b, @NonNull LinkClickListener l) {
            super(b.getRoot());
            binding = b;
            linkInfo = new app.links.LinkViewHolder(b.getRoot());
            // Listeners are set once per holder and read the link field when tapped. The secondary
            // button reports onLinkClick and the action button reports onLinkInfo.
            b.secondaryButton.setOnClickListener(view -> onSecondaryClick(l, view));
            b.actionButton.setOnClickListener(view -> onInfoClick(l, view));
        }

        void bind(@NonNull StreamItem streamItem) {
            this.link = streamItem.link;
            linkInfo.bind(streamItem);
            // Hidden when isNotDubAudio is false, the same case in which
            // LinkActionRouter.choosePlayer does nothing.
            binding.secondaryButton.setVisibility(link.isNotDubAudio() ? View.VISIBLE : View.GONE);
        }

        private void onInfoClick(LinkClickListener listener, View view) {
            listener.onLinkInfo(link);
        }

        private void onSecondaryClick(LinkClickListener listener, View view) {
            listener.onLinkClick(link);
        }
    }

}
