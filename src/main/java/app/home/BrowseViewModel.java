/*
 * Holds the home screen state as a single LiveData of HomeState and rebuilds it on every input
 * change. Page sections come from HomeRefresher callbacks, and featured items from an observed
 * LiveData. Search results come from SearchApi, and the chosen sort order is kept here; all of
 * these pass through SectionUtils.filter in publishState. One-shot error messages go out
 * separately through messages. Favorite checks are cached per id: concurrent callers for the same
 * id share one request, and a generation counter discards answers that arrive after
 * invalidateCache.
 */
package app.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import app.network.ApiCallback;
import app.network.LoadError;
import app.ui2.ConsumableValue;
import com.zenledor.android.R;
import com.zenledor.android.network.model.FavoriteModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrowseViewModel extends ViewModel {
    private final HomeRefresher loader;
    private final SearchApi searchApi;
    private final FavoriteApi favoriteApi;
    private final LiveData sectionsSource;
    /**
     * Maps an id to its last known Boolean favorite status, filled by server answers and by
     * cacheFavorite.
     */
    private final Map favoriteStatus = new HashMap();
    /**
     * Maps an id to the list of ToggleCallbacks waiting on the one check in flight for it; an
     * entry exists only while that check is unanswered.
     */
    private final Map pendingFavoriteCallbacks = new HashMap();
    private final MutableLiveData state = new MutableLiveData(HomeState.loading());
    private final MutableLiveData messages = new MutableLiveData();
    /**
     * Each value the source emits becomes the featured list and triggers a republish.
     */
    private final Observer sectionsObserver = value -> onSectionsChanged(this, (List) value);
    private List sections = Collections.emptyList();
    private List featured;
    private String mediaType = "movie";
    private String query;
    private List searchResults;
    private String sortOrder = "movie";
    private boolean refreshing;
    private boolean loading;
    private boolean failed;
    /**
     * Bumped by invalidateCache; favorite checks capture it at request time and ignore their
     * answer if it has changed since.
     */
    private int generation;

    public BrowseViewModel() {
        // The search index's fetchCategory serves as SearchApi through a method reference. The
        // watch store's continue-watching LiveData is the observed source.
        this(container.AppContainer.getInstance().getHomeRefresher(), container.AppContainer.getInstance().getSearchIndex()::fetchCategory, new FavoriteApi() {
            @Override
            public void check(String id, ApiCallback callback) {
                container.AppContainer.getInstance().getFavoritesFolderRepository().verifyFavoriteList(id, callback);
            }
        }, container.AppContainer.getInstance().getWatchSyncStore().getContinueWatching());
    }

    private void setFeatured(List featured) {
        this.featured = featured;
        publishState();
    }

    /**
     * true goes through loader.refresh, false through loader.loadCached. loading is set and failed
     * cleared before the request, so the first published state shows a load in progress.
     */
    private void requestPage(boolean refresh) {
        loading = true;
        failed = false;
        publishState();
        HomeRefresher.HomeCallback callback = new HomeRefresher.HomeCallback() {
            @Override
            public void onCacheState(boolean hasCachedSections) {
                // The error message is posted when cached sections were delivered or sections are
                // already shown. Loading ends either way.
                if (hasCachedSections || !sections.isEmpty()) {
                    messages.setValue(new ConsumableValue(R.string.network_error));
                }
                finishLoading(true);
            }

            @Override
            public void onSections(List sections, boolean fromNetwork) {
                BrowseViewModel.this.sections = sections;
                // A network delivery ends loading with failed false. A cached one only republishes
                // and leaves loading set until the network result arrives.
                if (fromNetwork) {
                    finishLoading(false);
                } else {
                    publishState();
                }
            }
        };
        if (refresh) {
            loader.refresh(callback);
        } else {
            loader.loadCached(callback);
        }
    }

    /**
     * setValue throws off the main thread, so every path reaching here, the loader, search and
     * favorite callbacks included, must run on it.
     */
    private void publishState() {
        state.setValue(HomeState.of(
                SectionUtils.filter(sections, mediaType, searchResults, featured, query, sortOrder),
                loading,
                failed,
                refreshing
        ));
    }

    /**
     * Static bridge used by sectionsObserver; the emitted list replaces featured.
     */
    static void onSectionsChanged(BrowseViewModel viewModel, List featured) {
        viewModel.setFeatured(featured);
    }

    public LiveData<ConsumableValue> getMessages() {
        return messages;
    }

    /**
     * Ignored while any load runs, the initial cached one included, since a cached delivery leaves
     * loading set until the network answer.
     */
    public void refresh() {
        if (loading) {
            return;
        }
        refreshing = true;
        requestPage(true);
    }

    /**
     * query must be non-null. The request is skipped when it equals the pending query, or the
     * current mediaType when none is pending. Example: mediaType "movie" and query "series" in
     * flight; search("anime") replaces the pending query, so the "series" answer is later dropped
     * by the equality checks below.
     */
    public void search(String query) {
        String current = this.query;
        if (query.equals(current == null ? mediaType : current)) {
            return;
        }
        // "movie" resets to the unfiltered state at once with no request; any search still in
        // flight then finds query null and is ignored.
        if ("movie".equals(query)) {
            this.query = null;
            mediaType = query;
            searchResults = null;
            publishState();
            return;
        }
        this.query = query;
        publishState();
        searchApi.search(query, new ApiCallback() {
            @Override
            public void onError(LoadError error) {
                if (!query.equals(BrowseViewModel.this.query)) {
                    return;
                }
                BrowseViewModel.this.query = null;
                publishState();
                messages.setValue(new ConsumableValue(R.string.network_error));
            }

            @Override
            public void onSuccess(Object result) {
                applySearchResults((List) result);
            }

            // On a match the pending query becomes the mediaType and a copy of the results is
            // kept, so later changes to the caller's list do not leak in.
            public void applySearchResults(List results) {
                if (!query.equals(BrowseViewModel.this.query)) {
                    return;
                }
                BrowseViewModel.this.query = null;
                mediaType = query;
                searchResults = new ArrayList<>(results);
                publishState();
            }
        });
    }

    public void setSortOrder(String order) {
        if (order.equals(sortOrder)) {
            return;
        }
        sortOrder = order;
        publishState();
    }

    public LiveData<HomeState> getState() {
        return state;
    }

    @Override
    protected void onCleared() {
        // observeForever has no lifecycle owner, so the observer must be removed here or it
        // outlives the ViewModel.
        sectionsSource.removeObserver(sectionsObserver);
    }

    /**
     * Example: two calls for id "42" before any answer register both callbacks but send one check.
     * On success both get the same result, in call order.
     */
    public void checkFavorite(String id, HomeListener.ToggleCallback callback) {
        Boolean status = (Boolean) favoriteStatus.get(id);
        if (status != null) {
            callback.onResult(status);
            return;
        }
        List pending = (List) pendingFavoriteCallbacks.get(id);
        if (pending != null) {
            pending.add(callback);
            return;
        }
        pending = new ArrayList();
        pending.add(callback);
        pendingFavoriteCallbacks.put(id, pending);
        int requestGeneration = generation;
        favoriteApi.check(id, new ApiCallback() {
            @Override
            public void onError(LoadError error) {
                // On error the waiting callbacks are removed without being called, so a later
                // checkFavorite for the id sends a fresh request.
                if (requestGeneration == generation) {
                    removePendingCallbacks(id);
                }
            }

            @Override
            public void onSuccess(Object result) {
                applyFavorite((FavoriteModel) result);
            }

            public void applyFavorite(FavoriteModel response) {
                if (requestGeneration != generation) {
                    return;
                }
                // Only a status of "success", in any letter case, counts as favorite; anything
                // else caches false.
                boolean favorite = "success".equalsIgnoreCase(response.getStatus());
                // This overwrites any value set by cacheFavorite while the check was in flight.
                favoriteStatus.put(id, favorite);
                for (HomeListener.ToggleCallback cb : (List<HomeListener.ToggleCallback>) removePendingCallbacks(id)) {
                    cb.onResult(favorite);
                }
            }
        });
    }

    public void cacheFavorite(String videoId, boolean favorite) {
        favoriteStatus.put(videoId, favorite);
    }

    /**
     * Pending callbacks are dropped without a result, and the generation bump makes their eventual
     * answers no-ops.
     */
    public void invalidateCache() {
        favoriteStatus.clear();
        pendingFavoriteCallbacks.clear();
        generation++;
    }

    private List removePendingCallbacks(String id) {
        List callbacks = (List) pendingFavoriteCallbacks.remove(id);
        if (callbacks == null) {
            return Collections.emptyList();
        }
        return callbacks;
    }

    /**
     * failed takes the passed flag. loading and refreshing always end here.
     */
    private void finishLoading(boolean networkFailed) {
        loading = false;
        refreshing = false;
        failed = networkFailed;
        publishState();
    }

    /**
     * If the source already holds a value, observeForever delivers it at once, so a state may be
     * published before the cached load starts.
     */
    BrowseViewModel(HomeRefresher loader, SearchApi searchApi, FavoriteApi favoriteApi, LiveData sectionsSource) {
        this.loader = loader;
        this.searchApi = searchApi;
        this.favoriteApi = favoriteApi;
        this.sectionsSource = sectionsSource;
        sectionsSource.observeForever(sectionsObserver);
        requestPage(false);
    }

    interface FavoriteApi {
        void check(String videoId, ApiCallback callback);
    }

    interface SearchApi {
        void search(String query, ApiCallback callback);
    }
}
