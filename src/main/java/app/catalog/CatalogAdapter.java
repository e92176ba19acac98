/*
 * Shows catalog tiles in a RecyclerView, with one layout per item kind, and diffs list updates by
 * kind plus key. onCreateViewHolder inflates the layout for the kind encoded in the view type and
 * attaches click and focus handlers once per holder. Those handlers look up the current item when
 * the event fires, through the holder's binding position. Binding fills whichever optional views
 * the layout has, then either loads artwork through the shared Glide request manager or, for MORE
 * tiles, resizes the tile. onViewRecycled undoes the focus scale, the elevation and the image load
 * before the view is reused.
 */
package app.catalog;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.focus.FocusScaler;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

import com.zenledor.android.R;

/**
 * Renders {@link CatalogItem}s with one layout per {@link CatalogItem.ItemKind}. Clicks and
 * focus changes are reported to a {@link CatalogListener}.
 */
public class CatalogAdapter extends ListAdapter<CatalogItem, CatalogAdapter.CatalogViewHolder> {
    /** Receives item clicks and focus changes from the adapter. */
    public interface CatalogListener {
        /** A tile was tapped. */
        void onItemClick(CatalogItem item, int position);

        /** A tile gained focus. */
        void onItemFocus(CatalogItem item, int position);
    }

    private final RequestManager glide;
    private final CatalogListener listener;
    /**
     * Two tiles count as the same item when kind and key match. Their contents are compared with
     * hasSameContent, which ignores tag, so a list update that changes only an item's tag does not
     * rebind its view.
     */
    private static final DiffUtil.ItemCallback<CatalogItem> diffCallback = new DiffUtil.ItemCallback<CatalogItem>() {
        @Override
        public boolean areContentsTheSame(CatalogItem oldItem, CatalogItem newItem) {
            return contentsMatch(oldItem, newItem);
        }

        @Override
        public boolean areItemsTheSame(CatalogItem oldItem, CatalogItem newItem) {
            return itemsMatch(oldItem, newItem);
        }

        public boolean contentsMatch(CatalogItem oldItem, CatalogItem newItem) {
            return oldItem.hasSameContent(newItem);
        }

        public boolean itemsMatch(CatalogItem oldItem, CatalogItem newItem) {
            return oldItem.kind == newItem.kind && oldItem.key.equals(newItem.key);
        }
    };

    /** Uses the given Glide request manager to load item images. */
    public CatalogAdapter(RequestManager glide, CatalogListener listener) {
        super(diffCallback);
        this.glide = glide;
        this.listener = listener;
    }

    /**
     * POSTER and any kind not listed share the poster layout, and WIDE tiles use the channel
     * layout.
     */
    private static int layoutResId(CatalogItem.ItemKind kind) {
        switch (kind) {
            case POSTER:
            default:
                return R.layout.item_poster;
            case WIDE:
                return R.layout.item_channel;
            case GENRE:
                return R.layout.item_genre;
            case PILL:
                return R.layout.item_catalog_pill;
            case MORE:
                return R.layout.item_catalog_more;
        }
    }

    /** Binds the item at the given position to the holder. */
    public void bindItem(@NonNull CatalogViewHolder holder, int position) {
        CatalogItem item = getItem(position);
        holder.bind(item);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the kind's ordinal, and onCreateViewHolder turns it back into a kind
        // with values(), so every view type reaching that method must come from here.
        return getItem(position).kind.ordinal();
    }

    @Override
    public void onBindViewHolder(@NonNull CatalogViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @NonNull
    @Override
    public CatalogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CatalogItem.ItemKind kind = CatalogItem.ItemKind.values()[viewType];
        // Inflating with the parent, but without attaching, gives the root the parent's layout
        // params, which setLargeSize later edits in place.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId(kind), parent, false);
        CatalogViewHolder holder = new CatalogViewHolder(view, kind);
        // Handlers are attached once per holder and read the item when the event fires, so a
        // recycled holder reports the item it is bound to at that moment, not the one it was
        // created for.
        view.setOnClickListener(v -> handleClick(holder, v));
        // The focus elevation is read once here and captured by the focus handler, rather than
        // looked up on every focus change.
        final float selectedDepthPx = view.getResources().getDimension(R.dimen.focus_elevation);
        view.setOnFocusChangeListener((v, hasFocus) -> handleFocusChange(selectedDepthPx, holder, v, hasFocus));
        FocusScaler.applyFocusScale(view);
        if (holder.frame != null) {
            // Clip the image frame to its outline.
            holder.frame.setClipToOutline(true);
        }
        return holder;
    }

    @Override
    public void onViewRecycled(@NonNull CatalogViewHolder holder) {
        // Without this reset, a view recycled while focused would keep its enlarged scale and
        // raised elevation when reused for another item.
        FocusScaler.resetFocusScale(holder.itemView);
        holder.itemView.setTranslationZ(0f);
        // MORE tiles never start an image load in bind, so only the other kinds with an image view
        // have a request to clear.
        if (holder.image != null && holder.kind != CatalogItem.ItemKind.MORE) {
            glide.clear(holder.image);
        }
        super.onViewRecycled(holder);
    }

    private void handleClick(CatalogViewHolder holder, View v) {
        CatalogItem item = itemAt(holder);
        // itemAt returns null while the holder has no binding position, for example during a
        // removal, so such clicks are dropped.
        if (item != null) {
            listener.onItemClick(item, holder.getBindingAdapterPosition());
        }
    }

    private void handleFocusChange(final float selectedDepthPx, CatalogViewHolder holder, View v, boolean hasFocus) {
        // Losing focus only drops the elevation back to zero, and the listener is told only when
        // focus is gained.
        float targetZ = hasFocus ? selectedDepthPx : 0f;
        v.setTranslationZ(targetZ);
        CatalogItem item = hasFocus ? itemAt(holder) : null;
        if (item != null) {
            listener.onItemFocus(item, holder.getBindingAdapterPosition());
        }
    }

    @Nullable
    private static CatalogItem itemAt(CatalogViewHolder holder) {
        int pos = holder.getBindingAdapterPosition();
        // -1 is RecyclerView.NO_POSITION. The instanceof check also rejects a holder whose binding
        // adapter is unset or of another type, and the item is then read from whichever adapter
        // bound the holder.
        if (pos == -1 || !(holder.getBindingAdapter() instanceof CatalogAdapter)) {
            return null;
        }
        return ((CatalogAdapter) holder.getBindingAdapter()).getItem(pos);
    }

    /** Holder for any item kind; views missing from a layout stay null. */
    final class CatalogViewHolder extends RecyclerView.ViewHolder {
        /**
         * The kind is fixed at creation from the view type, so bind and onViewRecycled can branch
         * on it without reading the item.
         */
        final CatalogItem.ItemKind kind;
        @Nullable
        final ImageView image;
        @Nullable
        final View frame;
        @Nullable
        private final TextView title;
        @Nullable
        private final TextView subtitle;
        @Nullable
        private final TextView rating;
        @Nullable
        private final TextView footer;
        @Nullable
        private final ProgressBar progress;
        @Nullable
        private final View divider;

        CatalogViewHolder(@NonNull View view, CatalogItem.ItemKind kind) {
            super(view);
            this.kind = kind;
            this.image = view.findViewById(R.id.image);
            this.frame = view.findViewById(R.id.image_frame);
            // The PILL layout's root view is itself the title TextView, so it is cast directly
            // instead of being found by id.
            this.title = kind == CatalogItem.ItemKind.PILL ? (TextView) view : (TextView) view.findViewById(R.id.title);
            this.subtitle = view.findViewById(R.id.subtitle);
            this.rating = view.findViewById(R.id.imdb_rating);
            this.footer = view.findViewById(R.id.footer);
            this.progress = view.findViewById(R.id.progress);
            this.divider = view.findViewById(R.id.divider);
        }

        void bind(CatalogItem item) {
            if (this.title != null) {
                title.setText(item.title);
            }
            if (this.subtitle != null) {
                subtitle.setText(item.subtitle);
                // An empty subtitle is made INVISIBLE, which keeps its layout space, except on
                // GENRE tiles, where it stays visible even when empty.
                subtitle.setVisibility(item.subtitle.isEmpty()
                        && kind != CatalogItem.ItemKind.GENRE
                        ? View.INVISIBLE : View.VISIBLE);
            }
            if (this.rating != null) {
                // A rating of 7.8 is shown as "IMDb 7.8", while an empty rating hides the view and
                // frees its space.
                rating.setText(item.imdbRating.isEmpty() ? "" : "IMDb " + item.imdbRating);
                rating.setVisibility(item.imdbRating.isEmpty() ? View.GONE : View.VISIBLE);
            }
            if (this.footer != null) {
                footer.setText(item.footer);
                footer.setVisibility(item.footer.isEmpty() ? View.GONE : View.VISIBLE);
            }
            if (this.progress != null) {
                // A negative progress, which is the builder default of -1, hides the bar, and the
                // max clamp keeps the value given to setProgress at zero or above.
                progress.setVisibility(item.progress < 0 ? View.GONE : View.VISIBLE);
                progress.setProgress(Math.max(0, item.progress));
            }
            if (this.divider != null) {
                int i = 0;
                // The divider is shown only when something follows it, either a progress value of
                // zero or more or a non-empty footer, and is hidden otherwise.
                boolean showDivider = item.progress >= 0 || !item.footer.isEmpty();
                if (!showDivider) {
                    i = 8;
                }
                divider.setVisibility(i);
            }
            // MORE tiles get no image load; instead their size is switched between the wide and
            // poster dimensions.
            if (kind == CatalogItem.ItemKind.MORE) {
                setLargeSize(item.large);
            } else if (this.image != null) {
                bindImage(item.getDisplayImageUrl());
            }
        }

        private void setLargeSize(boolean largeSize) {
            Resources res = itemView.getResources();
            // The params object from inflation is changed in place and set back so that the new
            // size takes effect.
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = res.getDimensionPixelSize(largeSize ? R.dimen.channel_width : R.dimen.poster_width);
            params.height = res.getDimensionPixelSize(largeSize ? R.dimen.tv_wide_height : R.dimen.poster_height);
            itemView.setLayoutParams(params);
        }

        private void bindImage(String artwork) {
            int short_;
            int long_;
            Resources res = itemView.getResources();
            // The requested pixel size depends on the kind, and every kind other than WIDE and
            // GENRE uses the poster artwork size.
            switch (kind) {
                case WIDE:
                    short_ = res.getDimensionPixelSize(R.dimen.wide_art_width);
                    long_ = res.getDimensionPixelSize(R.dimen.wide_art_height);
                    break;
                case GENRE:
                    short_ = res.getDimensionPixelSize(R.dimen.genre_art_width);
                    long_ = res.getDimensionPixelSize(R.dimen.genre_art_height);
                    break;
                default:
                    short_ = res.getDimensionPixelSize(R.dimen.poster_art_width);
                    long_ = res.getDimensionPixelSize(R.dimen.poster_art_height);
                    break;
            }
            // An empty URL is passed as null, so Glide shows the placeholder colour instead of
            // trying a load. override with centerCrop decodes the image at the kind's size and
            // crops it to fill.
            glide.load(artwork.isEmpty() ? null : artwork)
                    .override(short_, long_).centerCrop().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(R.color.image_placeholder)
                    .into(image);
        }
    }
}
