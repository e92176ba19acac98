/*
 * Contract for the links requests. Each fetch reports to a LinksCallback and returns a Cancellable
 * for that request.
 */
package com.zenledor.android.feature.links;

import app.links.MediaItem;
import app.network.LoadError;
import com.zenledor.android.models.links.LinksResponse;

public interface LinksRepository {
    /**
     * Callers pass MediaItem.seasonId as seid.
     */
    Cancellable fetchEpisodeLinks(String title, long seid, LinksCallback callback);

    void updateSelection(MediaItem item);

    Cancellable fetchSeasonLinks(String title, LinksCallback callback);

    /**
     * Callers in this package pass the item id as title and an episode id as the second argument.
     */
    Cancellable fetchEpisodeSubtitles(String title, long seasonId, LinksCallback callback);

    public interface LinksCallback {
        void onResponse(LinksResponse linksResponse);

        void onError(LoadError apiError);
    }

    public interface Cancellable {
        void cancel();
    }
}
