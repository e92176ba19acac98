/*
 * Loads the links for the selected movie or episode, filters them and publishes each new
 * LinksViewState to a LinksView. Every request goes through executeRequest, which tags it with
 * requestId so only the latest response or error is applied; cancelPending bumps that id and
 * cancels the pending handle. For a series, the episode-list response is kept in lastResponse and
 * later episode switches reuse it, fetching only per-episode data outside season mode.
 * publishLinks turns a response into the ready state, with visible items built by
 * buildEpisodeItems from the filtered links.
 */
package com.zenledor.android.feature.links;

import app.links.LinkHandlerRegistry;
import app.links.LinkItem;
import app.links.LinkMapper;
import app.links.MediaItem;
import app.links.PlaybackSource;
import app.links.StreamItem;
import app.network.LoadError;
import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.links.LinksResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LinksPresenter {
    private final LinksRepository repository;
    private final PlaybackSource resolver;
    private final LinksView view;
    /**
     * Current item; its episodeId is rewritten to the chosen episode's id whenever an episode is
     * selected.
     */
    private MediaItem selection;
    private LinksViewState state;
    private LinksRepository.Cancellable pendingRequest;
    /**
     * Generation counter for requests; a callback takes effect only while its id still equals this
     * value.
     */
    private int requestId;
    /**
     * Episode-list response of a series; once it is set, fetchLinks no longer requests the list
     * again.
     */
    private LinksResponse lastResponse;

    public interface LinksView {
        void onStateChanged(LinksViewState state);
        void onSubscriptionRequired();
    }

    public LinksPresenter(LinksRepository repository, MediaItem selection, PlaybackSource resolver, LinksView view) {
        this.repository = repository;
        this.selection = selection;
        this.resolver = resolver;
        this.view = view;
        this.state = LinksViewState.initial(LinkHandlerRegistry.getFilterSelection());
    }

    private void publishLinks(LinksResponse response, long episodeId, List subtitles) {
        List links = LinkMapper.mapLinks(response, episodeId);
        LinkSummary summary = LinkSummary.summarize(links);
        // The filter comes from the shared registry selection, not from state.filter.
        // result.unknownValues is stored as the state's staleFilterValues.
        LinkFilter.FilterResult result = LinkFilter.buildFilter(LinkHandlerRegistry.getFilterSelection(), summary);
        List items = buildEpisodeItems(LinkFilter.filterLinks(links, result.filter));
        // toReady keeps the current episode list and selected index.
        setState(state.toReady(links, items, summary, result.filter, result.unknownValues, subtitles));
    }

    private interface ResponseHandler {
        void handle(LinksResponse response);
    }

    private abstract static class RequestFactory {
        abstract LinksRepository.Cancellable createRequest(LinksRepository.LinksCallback callback);
    }

    private void cancelPending() {
        // The id is bumped even with nothing pending, so any callback still outstanding under the
        // old id is ignored.
        requestId++;
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    private void setState(LinksViewState state) {
        this.state = state;
        view.onStateChanged(state);
    }

    private void handleSubtitleResponse(LinksResponse response) {
        // Non-series path: links are mapped with episode id 0 and the response's own subtitles.
        publishLinks(response, 0L, response.getSubtitles());
    }

    private void handleEpisodeResponse(EpisodeDto episode, List subtitles, LinksResponse response) {
        publishLinks(response, episode.id, subtitles);
    }

    private void fetchLinks() {
        RequestFactory factory;
        ResponseHandler handler;
        if (!selection.isSeries()) {
            factory = new RequestFactory() {
                LinksRepository.Cancellable createRequest(LinksRepository.LinksCallback callback) {
                    return repository.fetchSeasonLinks(selection.id, callback);
                }
            };
            handler = response -> handleSubtitleResponse(response);
        } else if (lastResponse != null) {
            handleSelectedEpisode();
            return;
        } else {
            factory = new RequestFactory() {
                LinksRepository.Cancellable createRequest(LinksRepository.LinksCallback callback) {
                    return repository.fetchEpisodeLinks(selection.id, selection.seasonId, callback);
                }
            };
            handler = response -> handleEpisodesResponse(response);
        }
        executeRequest(factory, handler);
    }

    private void handleSelectedEpisode() {
        EpisodeDto episode = state.getSelectedEpisode();
        // Nothing to select: publish from an empty response with no subtitles, so the state still
        // moves to READY.
        if (episode == null || lastResponse == null) {
            publishLinks(new LinksResponse(), 0L, Collections.emptyList());
            return;
        }
        java.util.List episodeSubtitles = episode.subtitles;
        final java.util.List subtitles = episodeSubtitles != null ? episodeSubtitles : Collections.emptyList();
        // Season mode: links are mapped from lastResponse by episode id, with no request.
        if (lastResponse.isSeasonMode()) {
            publishLinks(lastResponse, episode.id, subtitles);
            return;
        }
        // Otherwise the view shows loading, keeping the selected index, while the episode's own
        // response is fetched. Its links are then published with the episode's subtitles.
        setState(state.toLoading(state.selectedIndex));
        executeRequest(new RequestFactory() {
            LinksRepository.Cancellable createRequest(LinksRepository.LinksCallback callback) {
                return repository.fetchEpisodeSubtitles(selection.id, episode.id, callback);
            }
        }, new ResponseHandler() {
            public void handle(LinksResponse response) {
                handleEpisodeResponse(episode, subtitles, response);
            }
        });
    }

    /**
     * Stores the episode list and picks the episode whose id equals selection.episodeId. The
     * default is the first episode, or the last one when episodeId is -1. With 5 episodes and
     * episodeId -1, the index is 4. A matching id overrides either default.
     */
    private void handleEpisodesResponse(LinksResponse response) {
        this.lastResponse = response;
        java.util.List episodes = response.getEpisodes();
        int selectedIndex = 0;
        // -1 selects the last episode
        if (selection.episodeId == -1L) {
            // On an empty list this gives -1, the same index withEpisodes receives below.
            selectedIndex = episodes.size() - 1;
        }
        for (int i = 0; i < episodes.size(); i++) {
            EpisodeDto episode = (EpisodeDto) episodes.get(i);
            if (episode.id == selection.episodeId) {
                selectedIndex = i;
                break;
            }
        }
        // Pins selection to the chosen episode's real id, so a -1 or unmatched id is replaced.
        if (!episodes.isEmpty()) {
            selection = selection.withEpisodeId(((EpisodeDto) episodes.get(selectedIndex)).id);
        }
        // The state is replaced without notifying the view, because handleSelectedEpisode
        // publishes next.
        state = state.withEpisodes(episodes, episodes.isEmpty() ? -1 : selectedIndex);
        handleSelectedEpisode();
    }

    private void executeRequest(RequestFactory factory, ResponseHandler handler) {
        cancelPending();
        // cancelPending has already bumped the id, so this takes a fresh value. For example, from
        // 3, cancelPending makes 4 and this request gets 5. A later selectEpisodeAt or cancel
        // moves the counter to 6, and the answer for 5 is dropped.
        final int id = ++requestId;
        pendingRequest = factory.createRequest(new LinksRepository.LinksCallback() {
            public void onResponse(LinksResponse response) {
                // Results of superseded requests are ignored
                if (id != requestId) {
                    return;
                }
                pendingRequest = null;
                handler.handle(response);
            }

            public void onError(LoadError error) {
                if (id != requestId) {
                    return;
                }
                pendingRequest = null;
                // A subscription error goes to the view instead of to an error state, and the
                // state is left as it was.
                if (error.hasReason("subscription")) {
                    view.onSubscriptionRequired();
                } else {
                    setState(state.withError(error));
                }
            }
        });
    }

    // The preferred link, if any, is moved to the front.
    private List buildEpisodeItems(List links) {
        EpisodeDto episode = state.getSelectedEpisode();
        // getProgress gives the id of the link to prefer for this episode, with 0 meaning none.
        // For example, links A, B, C with B preferred come out as B, A, C.
        long preferredId = resolver.getProgress(episode == null ? 0L : episode.id);
        List others = new ArrayList<>(links.size());
        StreamItem preferred = null;
        for (Object linkObj : links) {
            LinkItem link = (LinkItem) linkObj;
            boolean isPreferred = preferredId != 0L && link.id == preferredId;
            StreamItem streamItem = new StreamItem(link, resolver.isDownloaded(link), isPreferred);
            if (isPreferred) {
                preferred = streamItem;
            } else {
                others.add(streamItem);
            }
        }
        if (preferred != null) {
            others.add(0, preferred);
        }
        return others;
    }

    /**
     * Pairwise content comparison; a size difference or any differing item means the view must be
     * updated.
     */
    private static boolean sameItems(List current, List next) {
        if (current.size() != next.size()) {
            return false;
        }
        for (int i = 0; i < current.size(); i++) {
            if (!((StreamItem) current.get(i)).hasSameContent((StreamItem) next.get(i))) {
                return false;
            }
        }
        return true;
    }

    public void setFilter(LinkFilterSelection filter) {
        // The selection is stored in the registry so later loads filter with it. The current links
        // are then refiltered without a request, and withFilter clears the stale filter values.
        LinkHandlerRegistry.setFilterSelection(filter);
        setState(state.withFilter(filter, buildEpisodeItems(LinkFilter.filterLinks(state.allLinks, filter))));
    }

    public void refresh() {
        // Re-emits the current state before loading, without switching to the loading state as
        // reload does.
        setState(state);
        fetchLinks();
    }

    public MediaItem getCurrentSelection() {
        return selection;
    }

    public void cancel() {
        cancelPending();
    }

    public void clearFilter() {
        setFilter(LinkFilterSelection.EMPTY);
    }

    public void refreshItems() {
        // Only a ready state has links to rebuild; otherwise nothing happens.
        if (state.state != LinksViewState.LoadState.READY) {
            return;
        }
        List items = buildEpisodeItems(LinkFilter.filterLinks(state.allLinks, state.filter));
        // The view is notified only when the rebuilt items differ from the shown ones; their
        // preferred and downloaded flags come from the resolver.
        if (!sameItems(items, state.visibleLinks)) {
            setState(state.withFilter(state.filter, items));
        }
    }

    public void reload() {
        setState(state.toLoading(state.selectedIndex));
        fetchLinks();
    }

    public void selectEpisodeAt(int index) {
        // Ignored before the episode list has loaded, for an out-of-range index, or for the
        // episode already selected.
        if (lastResponse == null || index < 0 || index >= state.episodes.size()) {
            return;
        }
        if (index == state.selectedIndex) {
            return;
        }
        // Any request for the previous episode is cancelled before switching, so its late answer
        // cannot overwrite the new one.
        cancelPending();
        selection = selection.withEpisodeId(state.episodes.get(index).id);
        state = state.withEpisodes(state.episodes, index);
        handleSelectedEpisode();
    }
}
