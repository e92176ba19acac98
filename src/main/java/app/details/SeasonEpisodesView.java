/*
 * Shows a side panel for a series, with a strip of season tabs and a list of the selected season's
 * episodes, and reports taps on either to a Listener. show builds the panel, fills it through
 * update and posts a focus request; later state changes come in through update again. update
 * rebuilds or reselects the tabs, switches between the loading, empty and list states, sets the
 * header and submits a fresh episode list. After the adapter applies each list, the panel focuses
 * the playing episode, and it expands only the first time. The adapter keeps per-episode progress
 * and the current episode id next to its list.
 */
package app.details;

import com.zenledor.android.R;
import ui.Chips;
import ui.SidePanel;


import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import app.details2.ItemDetails;
import app.details2.ItemState;
import app.details2.SeasonEpisodes;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import app.watch.EpisodeProgress;
import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.single_details.SeasonRef;

import app.util.TextFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Panel listing the seasons of a series as tabs and the episodes of the selected season.
 */
public final class SeasonEpisodesView {
    /**
     * Items match by id, but areContentsTheSame returns false for every pair, so every kept row is
     * rebound on each submitList. Progress and the current episode live on the adapter rather than
     * in the items, so this rebinding is what picks up their changes.
     */
    private static final DiffUtil.ItemCallback DIFF_CALLBACK = new DiffUtil.ItemCallback() {
        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return alwaysDiffer((EpisodeDto) oldItem, (EpisodeDto) newItem);
        }

        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return sameId((EpisodeDto) oldItem, (EpisodeDto) newItem);
        }

        public boolean alwaysDiffer(EpisodeDto oldItem, EpisodeDto newItem) {
            return false;
        }

        public boolean sameId(EpisodeDto oldItem, EpisodeDto newItem) {
            return oldItem.id == newItem.id;
        }
    };
    /**
     * Ids of the seasons the tabs were last built from, in tab order, so tab i belongs to
     * seasonIds.get(i). Empty until the first bindSeasons.
     */
    private List<Long> seasonIds = Collections.emptyList();
    private final FragmentActivity activity;
    private final Listener listener;
    private final LinearLayout seasonTabs;
    private final TextView header;
    private final RecyclerView episodeList;
    private final View loadingView;
    private final View emptyView;
    private final EpisodeAdapter adapter;
    private final SidePanel panel;

    private SeasonEpisodesView(FragmentActivity activity, CharSequence title, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        View view = LayoutInflater.from(activity).inflate(R.layout.season_episodes_view_0139, null, false);
        seasonTabs = view.findViewById(R.id.season_tabs);
        header = view.findViewById(R.id.header_06a5);
        episodeList = view.findViewById(R.id.episode_list);
        loadingView = view.findViewById(R.id.loading_view_06a8);
        emptyView = view.findViewById(R.id.empty_view_06a6);
        adapter = new EpisodeAdapter(com.bumptech.glide.Glide.with(activity), this::onEpisodeClick);
        episodeList.setLayoutManager(new LinearLayoutManager(activity));
        episodeList.setItemAnimator(null);
        episodeList.setAdapter(adapter);
        // The panel is shown as soon as the view is constructed, before any data is bound.
        panel = SidePanel.show(activity, R.drawable.ic_episodes, title, view);
    }

    static DiffUtil.ItemCallback diffCallback() {
        return DIFF_CALLBACK;
    }

    private void bindSeasons(List<SeasonRef> seasons, long selectedSeasonId) {
        List<Long> ids = new ArrayList<>(seasons.size());
        for (SeasonRef season : seasons) {
            ids.add(season.id);
        }
        // Rebuild the tabs only when the set of seasons changed
        if (!ids.equals(seasonIds)) {
            seasonIds = ids;
            // Tabs are rebuilt from scratch when the ids differ in content or order. Each click
            // listener captures its own season id.
            seasonTabs.removeAllViews();
            for (SeasonRef season : seasons) {
                View tab = Chips.add(seasonTabs, titleOf(season), false);
                long id = season.id;
                tab.setOnClickListener(clicked -> onSeasonTabClick(id, clicked));
            }
        }
        // Marks only the tab whose id equals selectedSeasonId. With no season state that id is 0,
        // so no tab is selected unless a season has id 0. The loop stops at the shorter of the tab
        // count and the id list. Afterwards the tab strip's parent is hidden when there are zero
        // or one seasons.
        for (int i = 0; i < seasonTabs.getChildCount() && i < seasonIds.size(); i++) {
            TextView tab = (TextView) seasonTabs.getChildAt(i);
            Chips.setSelected(tab, seasonIds.get(i) == selectedSeasonId);
        }
        ((View) seasonTabs.getParent()).setVisibility(seasons.size() <= 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * Focuses the current episode's row if it has a view holder, otherwise the selected season tab
     * if that tab is shown. Does nothing once the panel is closed. A row outside the laid-out
     * range has no holder, so findViewHolderForAdapterPosition returns null and the tab fallback
     * applies.
     */
    private void focusCurrent() {
        if (!panel.isShowing()) {
            return;
        }
        int position = adapter.positionOf(adapter.currentEpisodeId);
        View tab = null;
        RecyclerView.ViewHolder holder;
        if (position < 0) {
            holder = null;
        } else {
            holder = episodeList.findViewHolderForAdapterPosition(position);
        }
        if (holder != null && holder.itemView.requestFocus()) {
            return;
        }
        // Fall back to the selected season tab
        int index = seasonIds.indexOf(selectedSeasonId());
        // When no tab is selected, selectedSeasonId returns -1, so indexOf gives -1 (unless a
        // season has id -1) and no tab is focused.
        if (index >= 0) {
            tab = seasonTabs.getChildAt(index);
        }
        if (tab != null && tab.isShown()) {
            tab.requestFocus();
        }
    }

    /**
     * Runs after every applied list but acts only while the panel is showing and not yet expanded,
     * so later updates neither refocus nor re-expand it. Focus is set before expanding.
     */
    private void expandIfReady() {
        if (panel.isShowing() && !panel.isExpanded()) {
            focusCurrent();
            panel.expand();
        }
    }

    private void onSeasonTabClick(long seasonId, View view) {
        listener.onSeasonClick(seasonId);
    }

    private void onEpisodeClick(EpisodeDto episode) {
        listener.onEpisodeClick(episode);
    }

    private void onListUpdated() {
        episodeList.post(this::expandIfReady);
    }

    /**
     * Linear search by id. An id that matches no season, such as the 0 used when there is no
     * season state, yields an empty title.
     */
    private String seasonTitle(List<SeasonRef> seasons, long seasonId) {
        for (SeasonRef season : seasons) {
            if (season.id == seasonId) {
                return titleOf(season);
            }
        }
        return "";
    }

    private String titleOf(SeasonRef season) {
        return SeasonTitles.getSeasonTitle(activity, season);
    }

    /**
     * Reads the selection back from the tab views instead of from stored state: the first selected
     * tab's index maps to its id, and -1 means no tab is selected.
     */
    private long selectedSeasonId() {
        for (int i = 0; i < seasonTabs.getChildCount(); i++) {
            if (seasonTabs.getChildAt(i).isSelected()) {
                return seasonIds.get(i);
            }
        }
        return -1L;
    }

    public static SeasonEpisodesView show(FragmentActivity activity, ItemDetails details, ItemState state, Listener listener) {
        String title = details.title;
        // A null title still keeps the separator, so the result is the panel title followed by a
        // middle dot and nothing after it.
        String panelTitle = activity.getString(R.string.season_panel_title) + " \u00b7 " + (title == null ? "" : title);
        SeasonEpisodesView view = new SeasonEpisodesView(activity, panelTitle, listener);
        view.update(details, state);
        view.episodeList.post(view::focusCurrent);
        return view;
    }

    public boolean isShowing() {
        return panel.isShowing();
    }

    public void update(ItemDetails details, ItemState state) {
        SeasonEpisodes season = state.seasons;
        long seasonId;
        if (season == null) {
            seasonId = 0L;
        } else {
            seasonId = season.seasonId;
        }
        bindSeasons(details.seasons, seasonId);
        List<EpisodeDto> episodes;
        // A missing season state and a null episode list both fall back to an empty list here and
        // count as loading below. So the empty view appears only for a loaded list that has no
        // episodes.
        if (season == null || (episodes = season.episodeList) == null) {
            episodes = Collections.emptyList();
        }
        // Episodes of the season have not been loaded yet
        boolean loading = season == null || season.episodeList == null;
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(!loading && episodes.isEmpty() ? View.VISIBLE : View.GONE);
        // The count suffix is added only for a non-empty list; 12 episodes passes
        // TextFormatter.formatNumber(12) into the string resource.
        header.setText(seasonTitle(details.seasons, seasonId)
                + (episodes.isEmpty() ? "" : " \u00b7 " + activity.getString(R.string.season_episode_total, TextFormatter.formatNumber(episodes.size()))));
        // These adapter fields are set before submitList, so rows bound for this list read the new
        // progress map and current episode id.
        adapter.progressById = season == null ? Collections.emptyMap() : season.episodeProgress;
        adapter.currentEpisodeId = state.playState.episodeId;
        // A copy is submitted because ListAdapter ignores a list instance identical to the one it
        // already holds.
        adapter.submitList(new ArrayList<>(episodes), this::onListUpdated);
    }

    public interface Listener {
        void onEpisodeClick(EpisodeDto episode);

        void onSeasonClick(long seasonId);
    }

    /**
     * RecyclerView adapter over EpisodeDto items. currentEpisodeId and progressById are set by
     * update before each submit and are read when rows are bound.
     */
    private static final class EpisodeAdapter extends ListAdapter {
        long currentEpisodeId;
        Map<Long, EpisodeProgress> progressById = Collections.emptyMap();
        private final RequestManager glide;
        private final OnEpisodeClick clickListener;

        EpisodeAdapter(RequestManager glide, OnEpisodeClick clickListener) {
            super(SeasonEpisodesView.diffCallback());
            this.glide = glide;
            this.clickListener = clickListener;
        }

        /**
         * Shows the badge only for COMPLETED or IN_PROGRESS, each with its own text, background
         * and text color. Any other state hides the badge and returns before a color is set.
         */
        private static void bindBadge(TextView badge, EpisodeProgress.State state) {
            boolean completed = state == EpisodeProgress.State.COMPLETED;
            boolean inProgress = state == EpisodeProgress.State.IN_PROGRESS;
            badge.setVisibility(!completed && !inProgress ? View.GONE : View.VISIBLE);
            int colorRes;
            if (completed) {
                badge.setText(R.string.episode_badge_playing);
                badge.setBackgroundResource(R.drawable.bg_episode_badge_playing);
                colorRes = R.color.status_success;
            } else {
                if (!inProgress) {
                    return;
                }
                badge.setText(R.string.episode_badge_watched);
                badge.setBackgroundResource(R.drawable.bg_episode_badge_watched);
                colorRes = R.color.icon_on_dark;
            }
            badge.setTextColor(androidx.core.content.ContextCompat.getColor(badge.getContext(), colorRes));
        }

        /**
         * Reads the episode from the holder at click time, so a reused holder reports whatever it
         * is bound to now. A holder that was never bound has a null episode, and its click is
         * ignored.
         */
        private void onItemClick(EpisodeHolder holder, View view) {
            EpisodeDto episode = holder.episode;
            if (episode != null) {
                clickListener.onClick(episode);
            }
        }

        public void bind(EpisodeHolder holder, int position) {
            EpisodeDto episode = (EpisodeDto) getItem(position);
            holder.episode = episode;
            View itemView = holder.itemView;
            EpisodeProgress watched = progressById.get(episode.id);
            Context context = itemView.getContext();
            holder.number.setText(context.getString(R.string.episode_number_format, TextFormatter.formatNumber(episode.number)));
            holder.number.setTextColor(androidx.core.content.ContextCompat.getColor(context,
                    episode.id == currentEpisodeId ? R.color.accent_0019 : R.color.list_text_unchecked));
            String title = episode.title;
            String trimmedTitle;
            // Titles are trimmed, and the title view is hidden when nothing remains, so a title of
            // only spaces is hidden too.
            if (title == null) {
                trimmedTitle = "";
            } else {
                trimmedTitle = title.trim();
            }
            holder.title.setText(trimmedTitle);
            holder.title.setVisibility(trimmedTitle.isEmpty() ? View.GONE : View.VISIBLE);
            EpisodeProgress.State state = EpisodeProgress.stateOf(watched);
            bindBadge(holder.badge, state);
            long duration = EpisodeProgress.durationOf(watched);
            // Duration text appears only for a positive value; zero sets an empty string rather
            // than hiding the view.
            holder.duration.setText(duration > 0L ? context.getString(R.string.episode_duration_minutes, TextFormatter.formatNumber(duration)) : "");
            holder.progress.setVisibility(state != EpisodeProgress.State.IN_PROGRESS ? View.GONE : View.VISIBLE);
            // The bar value is the fraction times 100, rounded: 0.375 gives 37.5 and then 38. The
            // value is set even while the bar is hidden.
            holder.progress.setProgress(Math.round(EpisodeProgress.fractionOf(watched) * 100.0F));
            // The content description is the episode number text. The thumbnail loads the image
            // URL, or an empty string when the URL is null, center-cropped over a dark
            // placeholder.
            itemView.setContentDescription(holder.number.getText());
            ((RequestBuilder) ((RequestBuilder) glide.load(Objects.toString(episode.imageUrl, "")).centerCrop())
                    .placeholder(R.color.image_placeholder_dark)).into(holder.thumbnail);
        }

        @Override
        public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.season_episodes_view, parent, false);
            EpisodeHolder holder = new EpisodeHolder(view);
            holder.card.setClipToOutline(true);
            view.setOnClickListener(clicked -> onItemClick(holder, clicked));
            return holder;
        }

        public void recycle(EpisodeHolder holder) {
            // Clears any pending or loaded Glide image from the thumbnail when the row is
            // recycled, so a reused row shows no stale picture.
            glide.clear(holder.thumbnail);
            super.onViewRecycled(holder);
        }

        /**
         * Linear scan over the current list. It returns -1 when the id is absent, and focusCurrent
         * treats that as no row to focus.
         */
        int positionOf(long episodeId) {
            for (int i = 0; i < getItemCount(); i++) {
                if (((EpisodeDto) getItem(i)).id == episodeId) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bind((EpisodeHolder) holder, position);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycle((EpisodeHolder) holder);
        }
    }

    private interface OnEpisodeClick {
        void onClick(EpisodeDto episode);
    }

    /**
     * Looks up the row's child views once per holder. episode holds the item last bound and is
     * null until the first bind.
     */
    private static final class EpisodeHolder extends RecyclerView.ViewHolder {
        EpisodeDto episode;
        final View card;
        final ImageView thumbnail;
        final ProgressBar progress;
        final TextView number;
        final TextView badge;
        final TextView duration;
        final TextView title;

        EpisodeHolder(View view) {
            super(view);
            card = view.findViewById(R.id.card);
            thumbnail = view.findViewById(R.id.thumbnail_069e);
            progress = view.findViewById(R.id.progress_06a3);
            number = view.findViewById(R.id.number);
            badge = view.findViewById(R.id.badge_069b);
            duration = view.findViewById(R.id.duration);
            title = view.findViewById(R.id.title_06a4);
        }
    }
}
