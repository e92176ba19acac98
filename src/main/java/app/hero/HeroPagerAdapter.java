/*
 * Supplies the carousel pages: each shows a slide's backdrop image and its quality label, hidden
 * when empty. ListAdapter diffs submitted lists on a background thread, matching slides by id and
 * rebinding only when a compared field changed. Thumbnail clicks are reported with the holder's
 * position at click time through ItemClickListener. The Glide request builders are also used by
 * HeroViewHolder for its backdrop view and for preloading the next slide.
 */
package app.hero;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.zenledor.android.R;

import java.util.Objects;

import app.home.HeroDependencies;
import app.home.Slide;

final class HeroPagerAdapter extends ListAdapter<Slide, HeroPagerAdapter.ItemHolder> {
    private final HeroDependencies dependencies;
    private ItemClickListener itemClickListener;

    interface ItemClickListener { void onItemClick(int position); }

    /**
     * Same id with any differing compared field triggers a rebind. Every field except description
     * uses equals directly, so those are expected to be non-null, while description may be null
     * and is compared with Objects.equals.
     */
    private static final DiffUtil.ItemCallback<Slide> DIFF_CALLBACK =
        new DiffUtil.ItemCallback<Slide>() {
            @Override public boolean areItemsTheSame(@NonNull Slide oldItem, @NonNull Slide newItem) {
                return oldItem.id.equals(newItem.id);
            }
            @Override public boolean areContentsTheSame(@NonNull Slide a, @NonNull Slide b) {
                return a.title.equals(b.title)
                    && Objects.equals(a.description, b.description)
                    && a.imageLink.equals(b.imageLink)
                    && a.getImageUrl().equals(b.getImageUrl())
                    && a.actionType.equals(b.actionType)
                    && a.actionButtonText.equals(b.actionButtonText)
                    && a.imdb.equals(b.imdb)
                    && a.year.equals(b.year)
                    && a.dubbed == b.dubbed
                    && a.getGenres().equals(b.getGenres())
                    && a.quality.equals(b.quality);
            }
        };

    HeroPagerAdapter(@NonNull HeroDependencies dependencies) {
        super(DIFF_CALLBACK);
        this.dependencies = dependencies;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.home_hero_carousel_item, parent, false);
        ItemHolder holder = new ItemHolder(itemView);
        // The listener is set once per holder, and the position is read at click time, so
        // rebinding to another slide needs no new listener.
        itemView.findViewById(R.id.carousel_thumb).setOnClickListener(
            v -> handleItemClick(holder, v));
        return holder;
    }

    private void handleItemClick(@NonNull ItemHolder holder, @NonNull View v) {
        int position = holder.getBindingAdapterPosition();
        // A holder that has been removed or is waiting for a list update has no position, and its
        // click is dropped.
        if (position == RecyclerView.NO_POSITION) return;
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        Slide slide = getItem(position);
        View thumb = holder.itemView.findViewById(R.id.carousel_thumb);
        thumb.setContentDescription(slide.title);

        Resources res = holder.itemView.getResources();
        int w = res.getDimensionPixelSize(R.dimen.carousel_backdrop_width);
        int h = res.getDimensionPixelSize(R.dimen.carousel_backdrop_height);
        // The placeholder colour stays until the sized, cropped image arrives.
        loadBackdrop(slide, w, h)
            .placeholder(R.color.card_placeholder)
            .into(holder.posterImage);

        holder.titleView.setText(slide.quality);
        holder.titleView.setVisibility(slide.quality.isEmpty() ? View.GONE : View.VISIBLE);
    }

    void setItemClickListener(@NonNull ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @NonNull
    RequestBuilder<Drawable> loadThumbnail(@NonNull Slide slide) {
        return dependencies.imageLoader
            .load(slide.imageLink)
            .override(48, 72)
            .centerCrop();
    }

    @NonNull
    RequestBuilder<Drawable> loadBackdrop(@NonNull Slide slide, int width, int height) {
        return dependencies.imageLoader
            .load(slide.getImageUrl())
            .override(width, height)
            .centerCrop();
    }

    static final class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView posterImage;
        final TextView titleView;

        ItemHolder(@NonNull View itemView) {
            super(itemView);
            posterImage = itemView.findViewById(R.id.item_poster);
            titleView = itemView.findViewById(R.id.item_title);
        }
    }
}
