package app.browse;

import app.network.ApiCallback;
import app.network.LoadError;
import retrofit2.Call;

import com.zenledor.android.network.model.catalog.CatalogOptions;

/** Fetches {@link CatalogOptions} once. Calls to {@link #load()} are no-ops as long as a
 * previous fetch is in flight or already succeeded — but failures don't latch, so a later
 * {@link #load()} retries. */
final class OptionsLoader {

    interface Source {
        Call fetch(ApiCallback<CatalogOptions> callback);
    }

    interface Listener {
        void onLoaded(CatalogOptions options);
    }

    private final Source source;
    private final Listener listener;

    private Call request;
    private boolean pending;
    private boolean ready;

    OptionsLoader(Source source, Listener listener) {
        this.source = source;
        this.listener = listener;
    }

    void cancelRequest() {
        if (request != null) {
            // The request is cleared so a later load() starts a fresh fetch.
            request.cancel();
            request = null;
        }
        // Clearing pending lets the next load() fetch again. A success that already happened stays
        // latched, because ready is not reset.
        pending = false;
    }

    void load() {
        if (ready || pending) return;
        pending = true;
        Call call = source.fetch(new ApiCallback<CatalogOptions>() {
            @Override public void onSuccess(CatalogOptions data) {
                // The flags are set before the listener runs, so a load() call made from inside
                // onLoaded is a no-op.
                pending = false;
                ready = true;
                request = null;
                listener.onLoaded(data);
            }

            @Override public void onError(LoadError error) {
                // `ready` stays false so the next load() retries.
                pending = false;
                request = null;
            }
        });
        // The callback may already have run inside fetch(); don't store a finished call
        if (pending) request = call;
    }

}
