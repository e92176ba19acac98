/*
 * Snapshot of the links screen with final fields: load state, error, all links and the filtered
 * items to show, the filter and its stale values, the episode list with its selected index, and
 * subtitles. Each transition method builds a new instance and copies the fields it does not
 * change. This lets the presenter swap whole states and hand each one to the view.
 */
package com.zenledor.android.feature.links;

import app.links.StreamItem;
import app.network.LoadError;
import com.zenledor.android.models.links.EpisodeDto;

import java.util.List;

public final class LinksViewState {
    public final LoadState state;
    public final LoadError error;
    public final List allLinks;
    public final List<StreamItem> visibleLinks;
    public final LinkSummary summary;
    public final LinkFilterSelection filter;
    public final java.util.List staleFilterValues;
    public final java.util.List<EpisodeDto> episodes;
    /**
     * Index into episodes; -1 means none, as in the initial state and for an empty list.
     */
    public final int selectedIndex;
    public final java.util.List subtitles;
    /**
     * Derived from allLinks at construction, so allLinks must not be null.
     */
    public final int linkCount;

    public enum LoadState {
        LOADING,
        READY,
        ERROR
    }

    LinksViewState(LoadState state, LoadError error, List allLinks, List visibleLinks, LinkSummary summary, LinkFilterSelection filter, java.util.List staleFilterValues, java.util.List episodes, int selectedIndex, java.util.List subtitles) {
        this.state = state;
        this.error = error;
        this.allLinks = allLinks;
        this.visibleLinks = visibleLinks;
        this.summary = summary;
        this.filter = filter;
        this.staleFilterValues = staleFilterValues;
        this.episodes = episodes;
        this.selectedIndex = selectedIndex;
        this.subtitles = subtitles;
        this.linkCount = allLinks.size();
    }

    /**
     * Starts loading with no links, no episodes and index -1, keeping only the given filter.
     */
    static LinksViewState initial(LinkFilterSelection filter) {
        java.util.List empty = java.util.Collections.emptyList();
        return new LinksViewState(
                LoadState.LOADING,
                null,
                empty,
                java.util.Collections.emptyList(),
                LinkSummary.summarize(empty),
                filter,
                java.util.Collections.emptyList(),
                java.util.Collections.emptyList(),
                -1,
                java.util.Collections.emptyList()
        );
    }

    public EpisodeDto getSelectedEpisode() {
        // The bounds check covers -1 and any index left from a longer list, returning null instead
        // of throwing.
        if (selectedIndex < 0 || selectedIndex >= episodes.size()) {
            return null;
        }
        return episodes.get(selectedIndex);
    }

    LinksViewState withError(LoadError error) {
        // Only the load state and error change; every other field is kept as it is.
        return new LinksViewState(LoadState.ERROR, error, allLinks, visibleLinks, summary, filter, staleFilterValues, episodes, selectedIndex, subtitles);
    }

    LinksViewState withFilter(LinkFilterSelection filter, List visibleLinks) {
        // A new filter clears staleFilterValues and keeps the load state, so it can be applied
        // while loading or after an error.
        return new LinksViewState(state, error, allLinks, visibleLinks, summary, filter, java.util.Collections.emptyList(), episodes, selectedIndex, subtitles);
    }

    /**
     * Drops all links but keeps the summary, staleFilterValues, episode list and the given index.
     */
    LinksViewState toLoading(int selectedIndex) {
        return new LinksViewState(LoadState.LOADING, null, java.util.Collections.emptyList(), java.util.Collections.emptyList(), summary, filter, staleFilterValues, episodes, selectedIndex, subtitles);
    }

    LinksViewState toReady(List allLinks, List visibleLinks, LinkSummary summary, LinkFilterSelection filter, java.util.List staleFilterValues, java.util.List subtitles) {
        // Only the link-related fields are replaced; episodes and selectedIndex carry over, and
        // the error is cleared.
        return new LinksViewState(LoadState.READY, null, allLinks, visibleLinks, summary, filter, staleFilterValues, episodes, selectedIndex, subtitles);
    }

    LinksViewState withEpisodes(java.util.List episodes, int selectedIndex) {
        // Keeps the load state and links; only the episode list and the selection change.
        return new LinksViewState(state, error, allLinks, visibleLinks, summary, filter, staleFilterValues, episodes, selectedIndex, subtitles);
    }
}
