/*
 * Builds the episodes section of a details page: a header with a play icon and a show-all action,
 * a season tab strip inserted into the row, and a horizontal list of episode cards. bind first
 * copies the progress map and current episode id into the holder's EpisodeAdapter, then the base
 * bind submits the episodes and calls bindExtra, which stores the seasons on the holder and
 * selects a tab. Season taps are resolved against the holder's stored seasons. Card clicks, season
 * taps and show-all clicks all go to host.callbacks.
 */
package app.details.rows;

import app.details2.ItemDetails;
import app.details2.SeasonEpisodes;
import app.util.TextFormatter;
import app.watch.EpisodeProgress;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.feature.series.EpisodeProgressUtils;
import com.zenledor.android.feature.series.SeasonTabsController;
import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.single_details.SeasonRef;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class EpisodeSectionAdapter extends DetailSectionAdapter {
    /**
     * Items match by episode id, but contents are never reported equal, so DiffUtil flags every
     * matched card as changed and each submitList rebinds it with the latest progress and
     * highlight.
     */
    private static final DiffUtil.ItemCallback diffCallback = new DiffUtil.ItemCallback() {
        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return sameContents((EpisodeDto) oldItem, (EpisodeDto) newItem);
        }

        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return hasSameId((EpisodeDto) oldItem, (EpisodeDto) newItem);
        }

        public boolean sameContents(EpisodeDto oldItem, EpisodeDto newItem) {
            return false;
        }

        public boolean hasSameId(EpisodeDto oldItem, EpisodeDto newItem) {
            return oldItem.id == newItem.id;
        }
    };

    static DiffUtil.ItemCallback getDiffCallback() {
        return diffCallback;
    }

    /**
     * Returns the index of the season whose id equals seasonId; with no match it falls back to 0,
     * or to -1 when the list is empty. Example: ids [11, 12, 13] with seasonId 12 give 1, and
     * seasonId 0 gives 0.
     */
    private static int indexOfSeason(List sessions, long seasonId) {
        for (int i = 0; i < sessions.size(); i++) {
            SeasonRef session = (SeasonRef) sessions.get(i);
            if (session.id != seasonId) continue;
            return i;
        }
        return sessions.isEmpty() ? -1 : 0;
    }

    EpisodeSectionAdapter(RowContext host) {
        super(host);
    }

    @Override
    public SectionItem.SectionType getSectionType() {
        return SectionItem.SectionType.EPISODES;
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, SectionItem state) {
        bind((DetailSectionAdapter.SectionHolder) holder, state);
    }

    @Override
    ListAdapter createAdapter() {
        return new EpisodeAdapter(host);
    }

    @Override
    public void bind(DetailSectionAdapter.SectionHolder holder, SectionItem state) {
        SeasonEpisodes supportMode = state.extras.seasons;
        EpisodeAdapter holderAdapter = (EpisodeAdapter) holder.adapter;
        // These fields are set before super.bind submits the list, so cards bound from that list
        // read the current map and episode id.
        holderAdapter.progressById = supportMode == null ? Collections.emptyMap() : supportMode.episodeProgress;
        holderAdapter.currentEpisodeId = state.extras.playState.episodeId;
        super.bind(holder, state);
    }

    @Override
    int getIconRes() {
        return R.drawable.ic_play_circle;
    }

    @Override
    List getItems(SectionItem state) {
        SeasonEpisodes supportMode = state.extras.seasons;
        // Falls back to an empty list when either the season data or its episode list is null.
        return supportMode != null && supportMode.episodeList != null ? supportMode.episodeList : Collections.emptyList();
    }

    @Override
    View.OnClickListener createClickListener(SectionItem sectionState) {
        return this::onShowAllClicked;
    }

    @Override
    void bindExtra(
            DetailSectionAdapter.SectionHolder holder, SectionItem state) {
        SeasonEpisodes supportMode = state.extras.seasons;
        ItemDetails data = state.data;
        List sessions = data.seasons;
        // Kept on the holder because the tab listener captures the holder, not the state, and
        // reads the seasons from here when a tab is tapped.
        holder.items = sessions;

        View tabs = holder.itemView.findViewById(R.id.seasons_scroll);
        // The tab strip is shown only when there are at least two seasons.
        tabs.setVisibility(sessions.size() > 1 ? View.VISIBLE : View.GONE);

        int selectedSeasonIndex;
        // Without season data the id 0 is used, and indexOfSeason then selects the first season
        // unless some season has id 0.
        long selectedId = (supportMode == null) ? 0L : supportMode.seasonId;
        selectedSeasonIndex = indexOfSeason(sessions, selectedId);

        // The tag of the seasons_scroll view is cast to a SeasonTabsController and bound with the
        // seasons and the chosen index.
        SeasonTabsController tabsController = (SeasonTabsController) tabs.getTag();
        tabsController.bind(sessions, selectedSeasonIndex);
    }

    @Override
    void setupHeader(DetailSectionAdapter.SectionHolder holder) {
        ViewGroup root = (ViewGroup) holder.itemView;
        Context context = root.getContext();
        View tabsRoot = LayoutInflater.from(context).inflate(R.layout.season_tabs_controller, root, false);
        // Inflated without attaching and then inserted at child index 1, placing the tabs after
        // the row's first child; this needs the root to already have at least one child.
        root.addView(tabsRoot, 1);

        HorizontalScrollView tabs = tabsRoot.findViewById(R.id.seasons_scroll);
        LinearLayout row = tabsRoot.findViewById(R.id.seasons_row);
        // The callback captures this holder, so a tap always resolves against whatever seasons the
        // holder was most recently bound with.
        SeasonTabsController controller = new SeasonTabsController(tabs, row, index -> this.onSeasonSelected(holder, index));
        tabsRoot.setTag(controller);
    }

    private void onShowAllClicked(View view) {
        host.callbacks.onShowAllEpisodesClick();
    }


    private void onSeasonSelected(
            DetailSectionAdapter.SectionHolder holder, int index) {
        List sessions = holder.items;
        // Out-of-range indexes are ignored, including any tap that arrives before bindExtra has
        // filled holder.items.
        if (index < 0 || index >= sessions.size()) return;
        SeasonRef season = (SeasonRef) sessions.get(index);
        host.callbacks.onItemSelected(season.id);
    }

    @Override
    CharSequence getTitle(Context context, SectionItem sectionState) {
        return context.getString(R.string.season_header);
    }

    /**
     * Caches the card's subviews; episode holds the episode bound most recently so clicks report
     * the right item after recycling.
     */
    static final class EpisodeHolder extends RecyclerView.ViewHolder {
        final View root;
        final ImageView poster;
        final View progressBar;
        final View completedBadge;
        final View inProgressBadge;
        final TextView durationText;
        final View highlight;
        final TextView numberText;
        final TextView titleText;
        EpisodeDto episode;

        EpisodeHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.episode_root);
            poster = itemView.findViewById(R.id.episode_poster);
            progressBar = itemView.findViewById(R.id.episode_progress);
            completedBadge = itemView.findViewById(R.id.episode_completed);
            inProgressBadge = itemView.findViewById(R.id.episode_in_progress);
            durationText = itemView.findViewById(R.id.episode_duration);
            highlight = itemView.findViewById(R.id.episode_current_highlight);
            numberText = itemView.findViewById(R.id.episode_number_text);
            titleText = itemView.findViewById(R.id.episode_title_text);
        }
    }

    private static final class EpisodeAdapter extends ListAdapter {
        private final RowContext owner;
        /**
         * Episode progress keyed by episode id; replaced by the outer bind on each section bind.
         */
        Map progressById = Collections.emptyMap();
        /**
         * Compared with each card's episode id to choose the highlight background.
         */
        long currentEpisodeId;

        EpisodeAdapter(RowContext owner) {
            super(EpisodeSectionAdapter.getDiffCallback());
            this.owner = owner;
        }

        @Override
        public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_card_view, parent, false);
            EpisodeHolder holder = new EpisodeHolder(itemView);
            holder.root.setClipToOutline(true);
            // The listener is set once per holder and reads holder.episode at click time; before
            // the first bind episode is null and the click is dropped.
            itemView.setOnClickListener(view -> this.onEpisodeClicked(holder, view));
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // One view type only; the layout id serves as its value.
            return R.layout.episode_card_view;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindEpisode((EpisodeHolder) holder, position);
        }

        private void onEpisodeClicked(EpisodeHolder holder, View view) {
            if (holder.episode != null) {
                owner.callbacks.onEpisodeClick(holder.episode);
            }
        }

        public void bindEpisode(EpisodeHolder holder, int position) {
            EpisodeDto episode = (EpisodeDto) this.getItem(position);
            holder.episode = episode;
            // Episodes missing from the map give null, and that null is passed on to
            // EpisodeProgressUtils.
            EpisodeProgress progress = (EpisodeProgress) this.progressById.get(episode.id);
            holder.numberText.setText(holder.itemView.getContext().getString(R.string.episode_number_label, TextFormatter.format(episode.number)));
            String title = episode.title;
            // A null or whitespace-only title becomes empty, which hides the title view below.
            String canonicalTitle = title == null ? "" : title.trim();
            holder.titleText.setText(canonicalTitle);
            holder.titleText.setVisibility(canonicalTitle.isEmpty() ? View.GONE : View.VISIBLE);
            EpisodeProgressUtils.ProgressStatus status = EpisodeProgressUtils.progressStatus(progress);
            holder.completedBadge.setVisibility(status == EpisodeProgressUtils.ProgressStatus.COMPLETED ? View.VISIBLE : View.GONE);
            holder.inProgressBadge.setVisibility(status == EpisodeProgressUtils.ProgressStatus.IN_PROGRESS ? View.VISIBLE : View.GONE);
            long remainingMin = EpisodeProgressUtils.remainingMinutes(progress);
            // The remaining-time text appears only for a positive minute count; otherwise it is
            // hidden and cleared.
            holder.durationText.setVisibility(remainingMin > 0L ? View.VISIBLE : View.GONE);
            holder.durationText.setText(remainingMin > 0L ? holder.itemView.getContext().getString(R.string.min_left, TextFormatter.format(remainingMin)) : "");
            int backgroundRes = episode.id == this.currentEpisodeId ? R.drawable.episode_current_highlight : R.drawable.episode_highlight_outline_bg;
            holder.highlight.setBackgroundResource(backgroundRes);
            ViewGroup.LayoutParams lp = holder.progressBar.getLayoutParams();
            // The card height dimension is used as the width for both the progress bar and the
            // poster.
            int width = holder.itemView.getResources().getDimensionPixelSize(R.dimen.episode_card_height);
            // Only in-progress episodes get a bar, scaled by the progress fraction; example: a 200
            // px width and fraction 0.25 give 50 px, and any other status gives 0.
            lp.width = status == EpisodeProgressUtils.ProgressStatus.IN_PROGRESS ? Math.round((float) width * EpisodeProgressUtils.progressFraction(progress)) : 0;
            holder.progressBar.setLayoutParams(lp);
            // Screen readers announce the episode number label.
            holder.itemView.setContentDescription(holder.numberText.getText());
            int posterWidth = width;
            int posterHeight = holder.itemView.getResources().getDimensionPixelSize(R.dimen.episode_card_poster_height);
            // A null image URL becomes an empty string; the poster is loaded at a fixed size,
            // center-cropped, with a color placeholder.
            this.owner.imageLoader.load(Objects.toString(episode.imageUrl, "")).override(posterWidth, posterHeight).centerCrop().placeholder(R.color.placeholder).into(holder.poster);
        }
    }
}
