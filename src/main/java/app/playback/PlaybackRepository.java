package app.playback;

import app.network.ApiClientFactory;

/**
 * Playback calls to the server. The container builds it over the API clients; playback progress
 * itself is kept by app.watch.WatchSyncStore, so no screen asks this class for anything yet.
 */
public class PlaybackRepository {
    private final ApiClientFactory serviceLocator;

    public PlaybackRepository(ApiClientFactory serviceLocator) {
        this.serviceLocator = serviceLocator;
    }
}
