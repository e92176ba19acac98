/*
 * Renders the new-episodes row from section.episodes, one card per EpisodeItem. The adapter treats
 * items with the same video id as the same item, and rebinds when the video, backdrop, season,
 * episode or added time changes. Binding shows the title, a season/episode line and a relative
 * date, each hidden when its numbers are not positive. It also loads the backdrop at the wide card
 * size. A tap passes the item's video to onTop10Click.
 */
package app.home;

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
import java.util.TimeZone;

final class NewEpisodesRenderer extends BaseSectionDelegate {
    private static final DiffUtil.ItemCallback<HomeSection.EpisodeItem> diffCallback =
            new DiffUtil.ItemCallback<HomeSection.EpisodeItem>() {
        @Override
        public boolean areContentsTheSame(HomeSection.EpisodeItem oldItem, HomeSection.EpisodeItem newItem) {
            // video and backdropUrl are compared with equals, so both must be non-null on the old
            // item.
            return oldItem.video.equals(newItem.video)
                    && oldItem.backdropUrl.equals(newItem.backdropUrl)
                    && oldItem.season == newItem.season && oldItem.episode == newItem.episode
                    && oldItem.addedAt == newItem.addedAt;
        }

        @Override
        public boolean areItemsTheSame(HomeSection.EpisodeItem oldItem, HomeSection.EpisodeItem newItem) {
            // Identity rests on the video id alone, so a changed season or episode for the same
            // video is treated as an update, not a new item.
            return oldItem.video.id.equals(newItem.video.id);
        }
    };

    NewEpisodesRenderer(HeroDependencies deps) {
        super(deps, R.dimen.spacing_sm);
    }

    @Override
    public HomeSection.SectionType getSectionType() {
        return HomeSection.SectionType.NEW_EPISODES;
    }

    @Override
    ListAdapter createAdapter() {
        return new EpisodeAdapter(deps);
    }

    @Override
    boolean showsAccessory(HomeSection section) {
        return true;
    }

    @Override
    List itemsOf(HomeSection section) {
        return section.episodes;
    }

    static final class EpisodeViewHolder extends RecyclerView.ViewHolder {
        final View container;
        final ImageView poster;
        final TextView detail;
        final TextView date;
        final TextView title;
        HomeSection.EpisodeItem item;

        EpisodeViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.poster_container);
            poster = itemView.findViewById(R.id.poster_image);
            detail = itemView.findViewById(R.id.meta);
            date = itemView.findViewById(R.id.episode_date);
            title = itemView.findViewById(R.id.title);
        }
    }

    private static final class EpisodeAdapter extends ListAdapter {
        private final AppDependencies host;
        /**
         * Lazily built from the first parent's Context in onCreateViewHolder and shared by all
         * later binds.
         */
        private TimeFormatter formatter;

        EpisodeAdapter(AppDependencies host) {
            super(diffCallback);
            this.host = host;
        }

        @Override
        public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (formatter == null) {
                formatter = new TimeFormatter(parent.getContext()::getString);
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_new_episode, parent, false);
            EpisodeViewHolder holder = new EpisodeViewHolder(view);
            holder.container.setClipToOutline(true);
            view.setOnClickListener(v -> onItemClick(holder, v));
            return holder;
        }

        private void onItemClick(EpisodeViewHolder holder, View v) {
            if (holder.item != null) {
                host.listener.onTop10Click(holder.item.video);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bind((EpisodeViewHolder) holder, position);
        }

        public void bind(EpisodeViewHolder holder, int position) {
            HomeSection.EpisodeItem item = (HomeSection.EpisodeItem) getItem(position);
            holder.item = item;
            holder.title.setText(item.video.title);

            String detail = formatter == null ? "" : formatter.formatRange(item.season, item.episode);
            holder.detail.setText(detail);
            // The text is set even when hidden; visibility depends only on both numbers being
            // positive, not on the formatted string.
            holder.detail.setVisibility(
                    item.season > 0 && item.episode > 0 ? View.VISIBLE : View.GONE);

            // The label is computed against the current time and the default time zone at bind
            // time, so it changes only when the item is rebound.
            String dateLabel = formatter == null ? "" : formatter.formatRelativeDay(
                    item.addedAt, System.currentTimeMillis(), TimeZone.getDefault());
            holder.date.setText(dateLabel);
            // An addedAt of zero or less hides the date line.
            holder.date.setVisibility(item.addedAt > 0 ? View.VISIBLE : View.GONE);

            holder.itemView.setContentDescription(item.video.title);

            host.imageLoader.load(item.backdropUrl)
                    .override(holder.itemView.getResources().getDimensionPixelSize(R.dimen.wide_card_width),
                            holder.itemView.getResources().getDimensionPixelSize(R.dimen.wide_card_height))
                    .centerCrop()
                    .placeholder(R.color.poster_placeholder)
                    .into(holder.poster);
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.item_new_episode;
        }
    }
}
