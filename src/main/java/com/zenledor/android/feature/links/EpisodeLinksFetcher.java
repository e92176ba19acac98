/*
 * Looks up one link, by id, for a movie or an episode, and reports it to a LinksListener with its
 * subtitles and episode number. loadLinks starts the chain. A non-series item needs one
 * season-links request. A series goes through EpisodeLinksCallback and, outside season mode,
 * EpisodeSubtitleCallback before the shared search runs. The package-level static helpers let
 * those callback classes reach the repository and the private search methods. Each response that
 * reaches the search ends in one call, onLinkFound or onEmpty; request failures go to onError.
 */
package com.zenledor.android.feature.links;

import app.links.LinkItem;
import app.links.LinkMapper;
import app.links.MediaItem;
import app.network.LoadError;
import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.links.LinksResponse;

import java.util.List;

public final class EpisodeLinksFetcher {

    private final LinksRepository repository;

    /**
     * Package-level accessors let the separate callback classes use the private repository and
     * helpers.
     */
    static LinksRepository getRepository(EpisodeLinksFetcher fetcher) {
        return fetcher.repository;
    }

    static void dispatchLink(LinksResponse response, long episodeId, List subtitles, int episodeNumber, long linkId, LinksListener listener) {
        searchLinks(response, episodeId, subtitles, episodeNumber, linkId, listener);
    }

    static EpisodeDto findEpisode(List episodes, long episodeId) {
        return findEpisodeById(episodes, episodeId);
    }

    public EpisodeLinksFetcher(LinksRepository repository) {
        this.repository = repository;
    }

    public interface LinksListener {
        void onLinkFound(FoundLink found);

        void onEmpty();

        void onError(LoadError error);
    }

    public static final class FoundLink {
        public final LinkItem link;
        public final List subtitles;
        /**
         * Episode number of the matched episode; 0 for a non-series item.
         */
        public final int number;

        FoundLink(LinkItem link, List subtitles, int number) {
            this.link = link;
            this.subtitles = subtitles;
            this.number = number;
        }
    }

    /**
     * Returns the handle of the first repository request; for a series, any later subtitle request
     * is started inside EpisodeLinksCallback.
     */
    public LinksRepository.Cancellable loadLinks(final MediaItem item, final long linkId, final LinksListener listener) {
        if (!item.isSeries()) {
            return repository.fetchSeasonLinks(item.id, new LinksRepository.LinksCallback() {
                @Override
                public void onResponse(LinksResponse response) {
                    // Non-series items search with episode id 0 and number 0, and take their
                    // subtitles from the response itself.
                    EpisodeLinksFetcher.dispatchLink(response, 0L, response.getSubtitles(), 0, linkId, listener);
                }

                @Override
                public void onError(LoadError error) {
                    listener.onError(error);
                }
            });
        }
        // The same listener serves as the base-class error target and as the result target.
        return repository.fetchEpisodeLinks(item.id, item.seasonId, new EpisodeLinksCallback(this, listener, item, listener, linkId));
    }

    // Reports the first link with the wanted id that has a file, or nothing found.
    private static void searchLinks(LinksResponse response, long episodeId, List subtitles, int episodeNumber, long linkId, LinksListener listener) {
        java.util.List linksList = LinkMapper.mapLinks(response, episodeId);
        for (Object linkObj : linksList) {
            LinkItem linkItem = (LinkItem) linkObj;
            // Both conditions must hold. A link with the wanted id but no file URL is skipped and
            // the scan goes on, so a later link with that id can still match.
            if (linkItem.id == linkId && linkItem.hasFileUrl()) {
                listener.onLinkFound(new FoundLink(linkItem, subtitles, episodeNumber));
                return;
            }
        }
        listener.onEmpty();
    }

    /**
     * Linear scan that returns the first episode with the id, or null when none matches or the
     * list is empty.
     */
    private static EpisodeDto findEpisodeById(List episodes, long episodeId) {
        for (Object episodeObj : episodes) {
            EpisodeDto episode = (EpisodeDto) episodeObj;
            if (episode.id == episodeId) {
                return episode;
            }
        }
        return null;
    }

    /**
     * Shared base for the series callbacks: every load error is forwarded to the listener, and
     * subclasses supply onResponse.
     */
    abstract static class ListenerCallback implements LinksRepository.LinksCallback {
        private final LinksListener listener;

        ListenerCallback(LinksListener listener) {
            this.listener = listener;
        }

        @Override
        public void onError(LoadError error) {
            listener.onError(error);
        }
    }
}
