/*
 * Serves live suggestions and a cached start list, both through the suggestion API, which is taken
 * fresh from the provider on each call. The start list is the mapped answer to a null query. It is
 * kept with its fetch time and reused for ten minutes. Both cache fields are read and written
 * under the object's lock, because the network callback can run on another thread.
 */
package app.search;

import app.browse.CatalogRepository;
import app.browse.VideoMapper;
import app.network.ApiCallback;
import app.util.Clock;

import com.zenledor.android.models.home_content.Video;
import com.zenledor.android.network.apis.SearchSuggestApi;
import com.zenledor.android.network.model.search.SuggestResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Search suggestions (search/suggest), and the start list of the search screen: the answer to an
 * empty query, kept for ten minutes.
 */
public class SearchRepository implements SearchController {

    public interface ApiProvider {
        SearchSuggestApi get();
    }

    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    private static final long START_LIST_TTL_MS = 10 * 60 * 1000L;

    private final ApiProvider apiProvider;
    private final CatalogRepository catalogRepository;
    private final VideoMapper mapper;
    private final Clock clock;
    private List startList;
    private long startListAt;

    public SearchRepository(ApiProvider apiProvider, CatalogRepository catalogRepository, VideoMapper mapper, Clock clock) {
        this.apiProvider = apiProvider;
        this.catalogRepository = catalogRepository;
        this.mapper = mapper;
        this.clock = clock;
    }

    @Override
    public Call suggest(String query, ApiCallback<SuggestResponse> callback) {
        // Each query enqueues at once. The returned Call lets the caller cancel an outdated query.
        Call<SuggestResponse> call = apiProvider.get().suggest(query);
        call.enqueue(callback);
        return call;
    }

    @Override
    public Call fetchPeople(ApiCallback<List> callback) {
        synchronized (this) {
            // On a cache hit the callback runs synchronously, before fetchPeople returns, and the
            // method returns null, so callers must handle a null Call.
            if (startList != null && clock.now() - startListAt < START_LIST_TTL_MS) {
                callback.onSuccess(startList);
                return null;
            }
        }
        // Concurrent cache misses each start a request, and the last one to finish overwrites the
        // cache.
        Call<SuggestResponse> call = apiProvider.get().suggest(null);
        call.enqueue(ApiCallback.mapped(callback, response -> {
            List cards = new ArrayList();
            for (Video video : response.titles()) cards.add(mapper.toVideoCard(video));
            synchronized (SearchRepository.this) {
                startList = cards;
                // The time is taken when the answer arrives, so the ten minutes count from the end
                // of the request.
                startListAt = clock.now();
            }
            return cards;
        }));
        return call;
    }
}
