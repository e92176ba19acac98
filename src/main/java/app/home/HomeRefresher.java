/*
 * Loads home sections on the background executor and posts results through the main executor. When
 * cache use is requested, the saved JSON is parsed and posted first. After that the network body
 * is fetched, and if it parses into at least one section it is saved and posted as a network
 * result. Otherwise only onCacheState is posted, telling whether cached sections were shown.
 */
package app.home;

import okhttp3.ResponseBody;

import retrofit2.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public final class HomeRefresher {

    private final SessionProvider apiProvider;
    private final HomeStore store;
    private final HomeParser parser;
    private final Executor backgroundExecutor;
    private final Executor mainExecutor;

    public HomeRefresher(SessionProvider apiProvider, HomeStore store,
                         HomeParser parser, Executor backgroundExecutor,
                         Executor mainExecutor) {
        this.apiProvider = apiProvider;
        this.store = store;
        this.parser = parser;
        this.backgroundExecutor = backgroundExecutor;
        this.mainExecutor = mainExecutor;
    }

    /**
     * Returns null when there is no API, when the response fails or has no body, or when the call
     * throws.
     */
    private String fetchHomeJson() {
        HomeApi api = apiProvider.get();
        if (api == null) return null;
        try {
            // A blocking call, which is why this runs only inside loadSections on the background
            // executor.
            Response response = api.fetchHome().execute();
            ResponseBody body = (ResponseBody) response.body();
            if (!response.isSuccessful() || body == null) return null;
            return body.string();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private void loadSections(boolean includeCache, HomeCallback callback) {
        List<HomeSection> cachedSections = includeCache
                ? parser.parseSections(store.getSavedJson())
                : Collections.emptyList();
        boolean hasCached = !cachedSections.isEmpty();
        // An empty cache posts nothing, so the UI hears about it only through onCacheState.
        if (hasCached) {
            mainExecutor.execute(() -> callback.onSections(cachedSections, false));
        }

        String response = fetchHomeJson();
        List<HomeSection> sections = parser.parseSections(response);
        // The saved JSON is replaced only when the response yields sections, so an empty or broken
        // body keeps the older cache.
        if (response != null && !sections.isEmpty()) {
            store.setSavedJson(response);
            mainExecutor.execute(() -> callback.onSections(sections, true));
        } else {
            mainExecutor.execute(() -> callback.onCacheState(hasCached));
        }
    }

    private void loadAsync(HomeCallback callback, boolean includeCache) {
        backgroundExecutor.execute(() -> loadSections(includeCache, callback));
    }

    public void refresh(HomeCallback callback) {
        loadAsync(callback, true);
    }

    public void loadCached(HomeCallback callback) {
        loadAsync(callback, true);
    }

    /**
     * Called once per load, on the background thread; a null result makes the fetch return null.
     */
    public interface SessionProvider {
        HomeApi get();
    }

    public interface HomeCallback {
        void onSections(List<HomeSection> sections, boolean fromNetwork);

        void onCacheState(boolean hasCachedSections);
    }
}
