/*
 * Renders the continue-watching row, one card per EpisodeProgress taken from section.rawVideos.
 * The adapter diffs items by type and id, and rebinds when any shown field or the finished flag
 * changes. Binding sets the title, a season/episode line and a remaining-time line, a progress bar
 * sized to the watched fraction, and the poster image. A tap forwards the bound item to
 * onHeroClick and a long press forwards it to onPlay.
 */
package app.home;

import app.watch.EpisodeProgress;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;

import java.util.List;
import java.util.Objects;

final class ContinueWatchingRenderer extends BaseSectionDelegate {
    private static final DiffUtil.ItemCallback<EpisodeProgress> diffCallback =
            new DiffUtil.ItemCallback<EpisodeProgress>() {
        @Override
        public boolean areContentsTheSame(EpisodeProgress oldItem, EpisodeProgress newItem) {
            // finished is compared too, though it is not displayed, so toggling it still triggers
            // a rebind.
            return oldItem.finished == newItem.finished
                    && oldItem.season == newItem.season
                    && oldItem.episode == newItem.episode
                    && oldItem.position == newItem.position
                    && oldItem.duration == newItem.duration
                    && Objects.equals(oldItem.title, newItem.title)
                    && Objects.equals(oldItem.imageUrl, newItem.imageUrl);
        }

        @Override
        public boolean areItemsTheSame(EpisodeProgress oldItem, EpisodeProgress newItem) {
            // Both type and id must be non-null here, since equals is called on the old item's
            // values.
            return oldItem.type.equals(newItem.type)
                    && oldItem.id.equals(newItem.id);
        }
    };

    ContinueWatchingRenderer(HeroDependencies deps) {
        super(deps, R.dimen.spacing_sm);
    }

    @Override
    public HomeSection.SectionType getSectionType() {
        return HomeSection.SectionType.CONTINUE_WATCHING;
    }

    @Override
    ListAdapter createAdapter() {
        return new ContinueWatchingAdapter(deps);
    }

    @Override
    boolean showsAccessory(HomeSection section) {
        return true;
    }

    @Override
    List itemsOf(HomeSection section) {
        // The row shows rawVideos, not section.items.
        return section.rawVideos;
    }

    static final class ContinueWatchingViewHolder extends RecyclerView.ViewHolder {
        final View container;
        final ImageView poster;
        final TextView meta;
        final View progressBar;
        final TextView progressText;
        final TextView title;
        /**
         * Set on each bind and read by the click listeners, so a recycled holder acts on its
         * current item.
         */
        EpisodeProgress item;

        ContinueWatchingViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.poster_container);
            poster = itemView.findViewById(R.id.poster_image);
            meta = itemView.findViewById(R.id.meta);
            progressBar = itemView.findViewById(R.id.progress_bar);
            title = itemView.findViewById(R.id.title);
            progressText = itemView.findViewById(R.id.progress_text);
        }
    }

    private static final class ContinueWatchingAdapter extends ListAdapter {
        private final AppDependencies host;
        /**
         * Created lazily from the first parent's Context, then reused for every later holder and
         * bind.
         */
        private TimeFormatter formatter;

        ContinueWatchingAdapter(AppDependencies host) {
            super(diffCallback);
            this.host = host;
        }

        @Override
        public ContinueWatchingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (formatter == null) {
                formatter = new TimeFormatter(parent.getContext()::getString);
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_continue_watching, parent, false);
            ContinueWatchingViewHolder holder = new ContinueWatchingViewHolder(view);
            // Clipping to the outline lets the poster follow the container's background shape.
            holder.container.setClipToOutline(true);
            view.setOnClickListener(v -> onItemClick(holder, v));
            view.setOnLongClickListener(v -> onItemLongClick(holder, v));
            return holder;
        }

        private void onItemClick(ContinueWatchingViewHolder holder, View v) {
            if (holder.item != null) {
                host.listener.onHeroClick(holder.item);
            }
        }

        /**
         * The long press is consumed only when an item is bound; otherwise false lets the event
         * propagate.
         */
        private boolean onItemLongClick(ContinueWatchingViewHolder holder, View v) {
            if (holder.item != null) {
                host.listener.onPlay(holder.item);
            }
            return holder.item != null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bind((ContinueWatchingViewHolder) holder, position);
        }

        public void bind(ContinueWatchingViewHolder holder, int position) {
            EpisodeProgress item = (EpisodeProgress) getItem(position);
            holder.item = item;

            // Without a formatter both strings are empty, which hides the meta and progress views
            // below.
            String meta = formatter == null ? "" : formatter.formatCountOf(item.season, item.episode);
            String progress = formatter == null ? "" : formatter.formatRemaining(item.position, item.duration);

            holder.title.setText(item.title);

            holder.meta.setText(meta);
            holder.meta.setVisibility(meta.isEmpty() ? View.GONE : View.VISIBLE);

            holder.progressText.setText(progress);
            holder.progressText.setVisibility(progress.isEmpty() ? View.GONE : View.VISIBLE);

            ViewGroup.LayoutParams barParams = holder.progressBar.getLayoutParams();
            int cardWidth = holder.itemView.getResources()
                    .getDimensionPixelSize(R.dimen.wide_card_width);
            int padding = holder.itemView.getResources()
                    .getDimensionPixelSize(R.dimen.spacing_xxs) * 2;
            // The bar spans the card width minus the horizontal padding on both sides. For
            // instance a 320px card with 4px padding gives a 312px track; a fraction of 0.25 then
            // makes the bar 78px wide.
            int barWidth = cardWidth - padding;
            barParams.width = Math.round(
                    barWidth * TimeFormatter.progressFraction(item.position, item.duration));
            holder.progressBar.setLayoutParams(barParams);

            holder.itemView.setContentDescription(item.title);

            // The decode size is fixed to the card dimensions, so image size does not depend on
            // the view's measured size.
            host.imageLoader.load(item.imageUrl)
                    .override(cardWidth,
                            holder.itemView.getResources()
                                    .getDimensionPixelSize(R.dimen.wide_card_height))
                    .centerCrop()
                    .placeholder(R.color.poster_placeholder)
                    .into(holder.poster);
        }

        @Override
        public int getItemViewType(int position) {
            // The layout id doubles as the view type, keeping these holders apart from other rows'
            // holders in a shared RecycledViewPool.
            return R.layout.item_continue_watching;
        }
    }
}
