/*
 * Drives episode and season moves for the links screen on top of a LinksViewModel and the title's
 * season list. A move inside the loaded episode list only changes the selected index in the view
 * model. A move that needs another season builds a new MediaItem, restarts the view model with it
 * and tells the SelectionListener. getSeasons supplies the season list for both, falling back to
 * the current source's own season when the title has none.
 */
package com.zenledor.android.feature.links;

import app.playback.SeekTarget;

import app.links.MediaItem;
import app.model.parcel.TitleInfo;
import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.single_details.SeasonRef;

import java.util.Collections;
import java.util.List;

/**
 * Moves between episodes and seasons for the links screen. Throughout this class,
 * MediaItem.seasonId is compared with season ids.
 */
public final class LinksNavigator {
    private final LinksViewModel navigator;
    private final TitleInfo seasonDetails;
    private final SelectionListener listener;

    public LinksNavigator(LinksViewModel viewModel, TitleInfo details, SelectionListener listener) {
        this.navigator = viewModel;
        this.seasonDetails = details;
        this.listener = listener;
    }

    /**
     * Copy of the title details whose season list is filled through getSeasons, so it is never
     * empty.
     */
    public TitleInfo withSeasons() {
        return new TitleInfo(
                seasonDetails.id,
                seasonDetails.type,
                seasonDetails.title,
                seasonDetails.posterUrl,
                seasonDetails.extraInfo,
                seasonDetails.showWatermark,
                seasonDetails.watermarkLink,
                seasonDetails.premium,
                getSeasons()
        );
    }

    /**
     * A positive direction asks for the next episode; zero or a negative value asks for the
     * previous one. Returns null when the state is null or no episode is selected.
     */
    public EpisodeNeighbors.EpisodeNeighbor findLinkAction(LinksViewState state, int direction) {
        EpisodeDto episode = state == null ? null : state.getSelectedEpisode();
        if (episode == null) {
            return null;
        }
        MediaItem item = navigator.getCurrentSource();
        return direction > 0
                ? EpisodeNeighbors.nextEpisode(getSeasons(), item.seasonId, state.episodes, episode.id)
                : EpisodeNeighbors.previousEpisode(getSeasons(), item.seasonId, state.episodes, episode.id);
    }

    public void seekToEpisode(LinksViewState state, SeekTarget target) {
        MediaItem item = navigator.getCurrentSource();
        if (target == null || state == null) {
            return;
        }
        // Same season: select the episode in place if it is loaded. If it is not in the list, fall
        // through and restart as for a season change.
        if (target.seasonId == item.seasonId) {
            for (int i = 0; i < state.episodes.size(); i++) {
                EpisodeDto ep = state.episodes.get(i);
                if (ep.id == target.episodeId) {
                    navigator.selectIndex(i);
                    return;
                }
            }
        }
        applySelection(target.resolve(item.id, item.title));
    }

    /**
     * The view model is restarted with the item before the listener is told of it.
     */
    public void applySelection(MediaItem item) {
        navigator.restart(item);
        listener.onSelect(item);
    }

    public List getSeasons() {
        // When the title lists no seasons, a single SeasonRef is built from the current source, so
        // callers always get at least one season.
        if (!seasonDetails.seasons.isEmpty()) {
            return seasonDetails.seasons;
        }
        MediaItem item = navigator.getCurrentSource();
        SeasonRef ref = new SeasonRef();
        ref.id = item.seasonId;
        ref.number = item.seasonNumber;
        ref.title = item.seasonTitle;
        return Collections.singletonList(ref);
    }

    public void selectEpisode(LinksViewState state, int direction) {
        EpisodeNeighbors.EpisodeNeighbor neighbor = findLinkAction(state, direction);
        if (neighbor == null) {
            return;
        }
        EpisodeDto episode = neighbor.episode;
        // A non-null episode is a neighbour in the loaded list. A null one means the neighbour
        // lies in neighbor.season, and that season must be loaded.
        if (episode != null) {
            int index = state.episodes.indexOf(episode);
            navigator.selectIndex(index);
        } else {
            MediaItem item = navigator.getCurrentSource();
            String newId = item.id;
            String newTitle = item.title;
            SeasonRef season = neighbor.season;
            // Forward starts at the first episode, backward at the last one
            long episodeId = direction > 0 ? 0L : -1L;
            // For example, moving back from the first episode of season 2 builds a season 1 item
            // with episodeId -1, the value LinksPresenter turns into the last episode's index.
            MediaItem series = MediaItem.series(newId, newTitle, season.id, season.number, season.title, episodeId);
            applySelection(series);
        }
    }

    public interface SelectionListener {
        void onSelect(MediaItem item);
    }
}
