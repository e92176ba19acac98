/*
 * Finds the link for one series episode from the first response of the lookup. It picks the
 * episode whose id matches item.episodeId. In season mode it searches that episode's links in the
 * same response; otherwise it requests the episode's own data and hands on to
 * EpisodeSubtitleCallback. Load errors go to the listener given to the base class.
 */
package com.zenledor.android.feature.links;

import app.links.MediaItem;
import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.links.LinksResponse;

import java.util.Collections;
import java.util.List;

/**
 * First step for a series: picks the episode from the returned list by comparing ids with
 * item.episodeId.
 */
class EpisodeLinksCallback extends EpisodeLinksFetcher.ListenerCallback {
    final MediaItem item;
    final EpisodeLinksFetcher.LinksListener listener;
    final long linkId;
    final EpisodeLinksFetcher fetcher;

    @Override
    public void onResponse(LinksResponse response) {
        EpisodeDto episode = EpisodeLinksFetcher.findEpisode(response.getEpisodes(), item.episodeId);
        if (episode == null) {
            // No episode in the list has the wanted id, so the lookup ends with onEmpty and
            // nothing more is requested.
            listener.onEmpty();
            return;
        }
        List episodeSubtitles = episode.subtitles;
        // Null subtitles become an empty list, so a FoundLink built on this path never holds null
        // subtitles.
        final List subtitles = episodeSubtitles != null ? episodeSubtitles : Collections.emptyList();

        // In season mode the links are already in this response. Otherwise a second request by
        // episode id is needed, and its response is searched with this episode's subtitles and
        // number.
        if (response.isSeasonMode()) {
            EpisodeLinksFetcher.dispatchLink(response, episode.id, subtitles, episode.number, linkId, listener);
            return;
        }
        EpisodeLinksFetcher.getRepository(fetcher).fetchEpisodeSubtitles(item.id, episode.id, new EpisodeSubtitleCallback(this, listener, episode, subtitles));
    }

    EpisodeLinksCallback(EpisodeLinksFetcher fetcher, EpisodeLinksFetcher.LinksListener superListener, MediaItem item, EpisodeLinksFetcher.LinksListener listener, long linkId) {
        super(superListener);
        this.fetcher = fetcher;
        this.item = item;
        this.listener = listener;
        this.linkId = linkId;
    }
}
