/*
 * Wraps the app.api links repository behind the feature's LinksRepository interface. Each fetch
 * passes in a callback adapter built by toListener and turns the returned retrofit Call into a
 * Cancellable. updateSelection invalidates the repository keys derived from the chosen item.
 */
package com.zenledor.android.feature.links;

import retrofit2.Call;
import app.links.MediaItem;
import app.network.ApiCallback;
import app.network.LoadError;

import com.zenledor.android.models.links.LinksResponse;

/**
 * Adapts app.api.LinksRepository callbacks and calls to the LinksRepository interface.
 */
public final class LinksApiImpl implements LinksRepository {

    private final app.api.LinksRepository api;

    public LinksApiImpl(app.api.LinksRepository api) {
        this.api = api;
    }

    @Override
    public Cancellable fetchSeasonLinks(String seasonKey, LinksCallback callback) {
        // Season links are requested through api.movieLinks, keyed only by seasonKey.
        return toCancellable(api.movieLinks(seasonKey, toListener(callback)));
    }

    @Override
    public Cancellable fetchEpisodeLinks(String episodeKey, long episodeId, LinksCallback callback) {
        return toCancellable(api.seasonLinks(episodeKey, episodeId, toListener(callback)));
    }

    @Override
    public Cancellable fetchEpisodeSubtitles(String episodeKey, long episodeId,
                                              LinksCallback callback) {
        return toCancellable(api.episodeLinks(episodeKey, episodeId, toListener(callback)));
    }

    @Override
    public void updateSelection(MediaItem item) {
        // For a series both the season key and the episode key are invalidated; for anything else
        // only the movie key is.
        if (item.isSeries()) {
            api.invalidate(app.api.LinksRepository.seasonKey(item.id, item.seasonId));
            api.invalidate(app.api.LinksRepository.episodeKey(item.id, item.episodeId));
        } else {
            api.invalidate(app.api.LinksRepository.movieKey(item.id));
        }
    }

    private static ApiCallback toListener(LinksCallback callback) {
        return new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                // Success data is cast to LinksResponse, so any other payload type throws
                // ClassCastException here instead of reaching the callback.
                onLinksFetched((LinksResponse) data);
            }

            @Override
            public void onError(LoadError error) {
                callback.onError(error);
            }

            void onLinksFetched(LinksResponse response) {
                callback.onResponse(response);
            }
        };
    }

    private static Cancellable toCancellable(Call call) {
        // Captures the Call without touching it; cancelling later does nothing if the repository
        // returned null.
        return () -> cancelRequest(call);
    }

    private static void cancelRequest(Call call) {
        if (call != null) {
            call.cancel();
        }
    }
}
