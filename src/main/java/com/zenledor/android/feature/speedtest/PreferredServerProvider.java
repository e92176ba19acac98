/*
 * Fetches the preferred-server selection from the API, stamps it with the clock time it arrived,
 * and hands it to lookups only while it is still fresh. refresh() runs at most one fetch at a time
 * through the refreshing flag. A successful fetch stores the stamped selection and then runs the
 * caller's callback; an error only clears the flag and keeps the previous selection.
 */
package com.zenledor.android.feature.speedtest;

import app.api.SpeedTestRepository;
import app.network.ApiCallback;
import app.network.LoadError;
import app.util.Clock;

// Caching source of the preferred servers. One call at a time; get() answers
// ServerSelection.EMPTY (no preference) until a fresh selection is cached.
public final class PreferredServerProvider implements CachedSpeedLookup.ServerSelectionSource {
    private final SpeedTestRepository api;
    private final Clock clock;
    /**
     * True from the start of a fetch until its success or error; a second refresh() in that window
     * returns at once and its callback never runs.
     */
    private boolean refreshing;
    private ServerSelection preferred = ServerSelection.EMPTY;

    public PreferredServerProvider(SpeedTestRepository api, Clock clock) {
        this.api = api;
        this.clock = clock;
    }

    public long now() {
        return clock.now();
    }

    public void refresh(Runnable onUpdated) {
        if (this.refreshing) {
            return;
        }

        this.refreshing = true;
        this.api.fetchPreferred(new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                handle((ServerSelection) response);
            }

            @Override
            public void onError(LoadError error) {
                refreshing = false;
            }

            public void handle(ServerSelection selection) {
                refreshing = false;
                preferred = selection.withFetchedAt(clock.now());
                Runnable callback = onUpdated;
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    @Override
    public ServerSelection get() {
        // Stale or empty selections read as EMPTY, so lookups fall back to no preference without
        // clearing the stored value.
        return preferred.isFresh(clock.now()) ? preferred : ServerSelection.EMPTY;
    }

}
