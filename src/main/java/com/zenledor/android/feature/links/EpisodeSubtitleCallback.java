/*
 * Second step of a series lookup outside season mode. It searches the links in the episode
 * request's response, using the episode, subtitles, wanted link id and listener carried over from
 * EpisodeLinksCallback. The subtitles come from the episode, not from this response.
 */
package com.zenledor.android.feature.links;

import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.links.LinksResponse;

import java.util.List;

class EpisodeSubtitleCallback extends EpisodeLinksFetcher.ListenerCallback {
    final EpisodeLinksCallback parent;
    final EpisodeDto episode;
    final List subtitles;

    @Override
    public void onResponse(LinksResponse response) {
        EpisodeLinksFetcher.dispatchLink(response, episode.id, subtitles, episode.number, parent.linkId, parent.listener);
    }

    EpisodeSubtitleCallback(EpisodeLinksCallback parent, EpisodeLinksFetcher.LinksListener superListener, EpisodeDto episode, List subtitles) {
        super(superListener);
        this.parent = parent;
        this.episode = episode;
        this.subtitles = subtitles;
    }
}
