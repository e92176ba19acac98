package com.zenledor.android.feature.search;

import app.browse.BrowseQuery;

import com.zenledor.android.network.model.search.SuggestResponse;

import java.util.List;
import java.util.Map;

/**
 * Immutable view of the search screen. {@link SearchPresenter#buildState()}
 * computes it; the view-model publishes it.
 */
public final class SearchState {
    /** The derived input mode. */
    public final SearchMode.Mode mode;
    /** Always the literal typed text. */
    public final String query;
    /** The saved search history. */
    public final List history;
    /** The latest suggestions, or null. */
    @SuppressWarnings("rawtypes")
    public final SuggestResponse suggestions;
    /**
     * True when the fetch for the live query failed, which the view can tell apart from no
     * suggestions yet.
     */
    public final boolean suggestFailed;
    /** The filter with {@code keyword} set to the submitted query, or "" when not submitted. */
    public final BrowseQuery filter;
    /** {@link #filter} with {@code keyword} set to the submitted query, or the typed text when not submitted. */
    public final BrowseQuery textFilter;
    /** Names that go with the filter. */
    public final Map names;
    /**
     * Counted from the shown filter, which differs from the presenter's filter only in keyword.
     */
    public final int filterCount;

    SearchState(SearchMode.Mode mode, String query, List history,
                    SuggestResponse suggestions, boolean suggestFailed,
                    BrowseQuery filter, BrowseQuery textFilter, Map names) {
        // mode is passed in rather than derived here, so it matches the presenter's state at build
        // time.
        this.mode = mode;
        this.query = query;
        this.history = history;
        this.suggestions = suggestions;
        this.suggestFailed = suggestFailed;
        this.filter = filter;
        this.textFilter = textFilter;
        this.names = names;
        // Number of active filters in the shown filter.
        this.filterCount = filter.countActiveFilters();
    }
}
