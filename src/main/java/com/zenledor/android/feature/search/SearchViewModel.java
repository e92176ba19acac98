/*
 * Builds a SearchPresenter from four adapters: suggestions come from the app container's
 * SearchController, history from SearchHistory, delays from a main-looper Handler, and rendering
 * comes back to this class. Every render publishes the state to LiveData and writes a snapshot of
 * the live input to SavedStateHandle, and the constructor reads that snapshot back before the
 * presenter's first restore, so typed text, submission and filter survive recreation. A separate
 * people list is fetched once at start, and onCleared cancels presenter work, queued handler
 * callbacks and that fetch. The remaining public methods forward user events to the presenter.
 */
package com.zenledor.android.feature.search;

import app.search.QueryMapper;
import app.search.SearchController;

import app.browse.BundleCodec;
import app.browse.BrowseQuery;
import app.network.ApiCallback;
import app.network.LoadError;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import retrofit2.Call;

import com.zenledor.android.data.local.SearchHistory;
import com.zenledor.android.network.model.search.SuggestResponse;

import container.AppContainer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

// View-model of the search screen: wires the presenter to the search controller,
// the saved history and a main-thread scheduler, and keeps the input in the saved state.
public class SearchViewModel extends ViewModel implements SearchPresenter.ViewListener {
    /**
     * Saved-state keys: the input snapshot, the filter last shown in the picker, and the key each
     * filter is written under inside its own bundle.
     */
    private static final String SEARCH_STATE_KEY = "search_state";
    private static final String SHOWN_FILTER_KEY = "search_shown";
    private static final String KEY_FILTER = "filter";

    /**
     * Handle of the people fetch started by loadPeople; null once it succeeds or fails.
     */
    private Call suggestCall;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SearchFilterController.FilterSelection searchCollector = new SearchFilterController.FilterSelection();
    private final MutableLiveData statesLive = new MutableLiveData();
    /**
     * Starts as an empty list, so observers see a value before loadPeople returns.
     */
    private final MutableLiveData results = new MutableLiveData(Collections.emptyList());
    private final SavedStateHandle savedState;
    private final SearchController repository;
    private final SearchPresenter presenter;
    private final LiveData peopleLive;
    private BrowseQuery shownFilter;

    public SearchViewModel(SavedStateHandle savedState) {
        this.savedState = savedState;
        AppContainer component = AppContainer.getInstance();
        repository = component.getSearchRepository();
        final SearchHistory searchHistory = new SearchHistory();

        // The view-model itself is passed as the ViewListener, so every presenter publish arrives
        // in render.
        presenter = new SearchPresenter(
                new SearchPresenter.SuggestSource() {
                    @Override
                    public SearchPresenter.Cancelable fetchSuggestions(
                            String query,
                            SearchPresenter.SuggestCallback<SuggestResponse> callback) {
                        return suggest(query, callback);
                    }
                },
                new SearchPresenter.HistoryStore() {
                    @Override
                    public List history() {
                        return searchHistory.getReversed();
                    }

                    @Override
                    public void addHistory(String query) {
                        searchHistory.add(query);
                    }

                    @Override
                    public void removeHistory(String query) {
                        searchHistory.remove(query);
                    }

                    @Override
                    public void clear() {
                        searchHistory.clear();
                    }
                },
                new SearchPresenter.Scheduler() {
                    @Override
                    public SearchPresenter.Cancelable schedule(Runnable action, long delayMs) {
                        return postDelayed(action, delayMs);
                    }
                },
                this);

        // Each emission of the watch history is converted with QueryMapper.map into the value
        // returned by getPeople.
        peopleLive = Transformations.map(component.getWatchSyncStore().getWatchHistory(),
                QueryMapper::map);

        // Restore the saved search input and the picker's last-shown filter.
        Bundle s = (Bundle) savedState.get(SEARCH_STATE_KEY);
        // The snapshot is restored before presenter.restore so restore works on the saved input:
        // an unsubmitted query of two or more trimmed characters schedules a debounced suggestion
        // fetch, and its publish writes the snapshot back.
        if (s != null) {
            presenter.restoreSnapshot(fromBundle(s));
        }
        Bundle f = (Bundle) savedState.get(SHOWN_FILTER_KEY);
        if (f != null) {
            shownFilter = BundleCodec.readFilter(f, KEY_FILTER);
        }
        // render runs here, inside the constructor, so every field it reads is already assigned
        // above.
        presenter.restore();
        loadPeople();
    }

    /** Adapts the presenter's injected suggest seam onto the ApiCallback repository. */
    private SearchPresenter.Cancelable suggest(
            String query,
            SearchPresenter.SuggestCallback<SuggestResponse> cb) {
        // Success and error are mapped onto the presenter's callback; the presenter then checks
        // whether the response still matches the live query.
        Call call = repository.suggest(query, new ApiCallback<SuggestResponse>() {
            @Override
            public void onSuccess(SuggestResponse response) {
                deliverSuggestions(response);
            }

            public void deliverSuggestions(SuggestResponse response) {
                cb.onSuccess(response);
            }

            @Override
            public void onError(LoadError error) {
                cb.onFailure();
            }
        });
        // A null call yields a null handle, which the presenter's cancel step skips; otherwise
        // cancel maps straight to Call.cancel.
        return call == null ? null : call::cancel;
    }

    /**
     * Writes the snapshot under fixed keys; fromBundle reads the same keys, with missing strings
     * defaulting to "" and submitted to false.
     */
    private static Bundle toBundle(SearchPresenter.SearchSnapshot snapshot) {
        Bundle bundle = new Bundle();
        bundle.putString("text", snapshot.text);
        bundle.putBoolean("submitted", snapshot.submitted);
        bundle.putString("query", snapshot.query);
        BundleCodec.writeFilter(bundle, KEY_FILTER, snapshot.filter);
        BundleCodec.writeMap(bundle, "names", snapshot.names);
        return bundle;
    }

    private static SearchPresenter.SearchSnapshot fromBundle(Bundle bundle) {
        return new SearchPresenter.SearchSnapshot(bundle.getString("text", ""), bundle.getBoolean("submitted"),
                bundle.getString("query", ""), BundleCodec.readFilter(bundle, KEY_FILTER),
                BundleCodec.readMap(bundle, "names"));
    }

    /** The presenter's injected delay seam; lambdas give trivial {@code cancel} impls. */
    private SearchPresenter.Cancelable postDelayed(Runnable action, long delayMs) {
        // removeCallbacks drops only pending posts of this exact Runnable, so cancelling one
        // debounce leaves other queued work alone; the action runs on the main looper.
        handler.postDelayed(action, delayMs);
        return () -> handler.removeCallbacks(action);
    }

    private void loadPeople() {
        // Started once from the constructor; its result feeds getResults.
        suggestCall = repository.fetchPeople(
                new ApiCallback<List>() {
                    @Override
                    public void onSuccess(List response) {
                        deliverPeople(response);
                    }

                    public void deliverPeople(List response) {
                        suggestCall = null;
                        results.setValue(response);
                    }

                    @Override
                    public void onError(LoadError error) {
                        suggestCall = null;
                    }
                });
    }

    public LiveData<List<app.browse.PosterItem>> getResults() {
        return results;
    }

    public void submit() {
        presenter.search();
    }

    /** Records the filter the picker is currently showing so it survives a config change. */
    void setShownFilter(BrowseQuery filter) {
        // Only a non-null filter is written to saved state; null clears the field but leaves any
        // earlier bundle in place.
        shownFilter = filter;
        if (filter != null) {
            Bundle bundle = new Bundle();
            BundleCodec.writeFilter(bundle, KEY_FILTER, filter);
            savedState.set(SHOWN_FILTER_KEY, bundle);
        }
    }

    /** Last filter the picker showed, or {@code null}. */
    BrowseQuery getShownFilter() {
        return shownFilter;
    }

    public LiveData getPeople() {
        return peopleLive;
    }

    public LiveData<SearchState> getStates() {
        return statesLive;
    }

    /**
     * Returns the filter selection object held for the life of the view-model.
     */
    SearchFilterController.FilterSelection getResultsAdapter() {
        return searchCollector;
    }

    @Override
    public void render(SearchState state) {
        // Each render also saves the current snapshot, so saved state follows every published
        // change.
        statesLive.setValue(state);
        savedState.set(SEARCH_STATE_KEY, toBundle(presenter.snapshot()));
    }

    @Override
    protected void onCleared() {
        presenter.pause();
        // Passing null removes every callback and message still queued on this handler, not just
        // the presenter's debounce.
        handler.removeCallbacksAndMessages(null);
        // The people fetch is cancelled only while it is still in flight.
        if (suggestCall != null) {
            suggestCall.cancel();
        }
    }

    public void applyFilters(BrowseQuery filter, Map names) {
        presenter.applyFilters(filter, names);
    }

    public boolean clearSearch() {
        return presenter.clearSearch();
    }

    // Clear the saved search history.
    public void clearHistory() {
        presenter.clearHistory();
    }

    /** Save the entered query to history. */
    public void saveQuery() {
        presenter.saveQuery();
    }

    /** The query mutated; drives the debounced suggestion pipeline. */
    public void onQueryChanged(String query) {
        presenter.onQueryChanged(query);
    }

    /** Set the query into the live input and submit it. */
    public void submitQuery(String query) {
        presenter.submitQuery(query);
    }

    /** Remove one item from the saved search history. */
    public void removeHistoryItem(String item) {
        presenter.removeHistoryItem(item);
    }
}
