/*
 * Shows three filter buttons (all, movie, series) for a search query and labels each with a result
 * total fetched by two count requests. bind styles the button matching the query type. It then
 * asks FilterSelection whether the query, normalised to type "all", differs from the last one; if
 * it does, or if counts are missing and no request is running, bind cancels old calls and starts
 * one count call per type. Each callback stores its total only if its query still equals
 * FilterSelection.lastRequest, then clears its call field and relabels the buttons. Clicks only
 * report the chosen type to FilterListener and change nothing here.
 */
package com.zenledor.android.feature.search;

import retrofit2.Call;
import app.browse.CatalogRepository;
import app.browse.BrowseQuery;
import app.util.TextFormatter;
import app.network.ApiCallback;
import app.network.LoadError;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenledor.android.R;

final class SearchFilterController {

    interface FilterListener {
        void onFilterSelected(String filter);
    }

    /**
     * Holds the type-neutral query that the counts belong to and the two totals, where -1 means
     * not loaded. The caller passes it in rather than it being created here, so it starts with
     * whatever totals that instance already holds.
     */
    static final class FilterSelection {
        BrowseQuery lastRequest;
        int movieTotal = -1;
        int seriesTotal = -1;

        /**
         * The all button shows the sum of both counts, so it gets a total only once both have
         * arrived.
         */
        boolean hasCounts() {
            return movieTotal >= 0 && seriesTotal >= 0;
        }

        boolean updateRequest(BrowseQuery request) {
            // Forcing type "all" makes queries that differ only in type compare equal, so
            // switching between the filter buttons keeps the loaded counts; a movie query and a
            // series query with otherwise identical fields both normalise to the same request and
            // return false.
            BrowseQuery next = request.toBuilder().setType("all").build();
            if (next.equals(lastRequest)) {
                return false;
            }
            lastRequest = next;
            // A new query invalidates both totals, so numbers from the previous query are not
            // shown beside it.
            movieTotal = -1;
            seriesTotal = -1;
            return true;
        }
    }

    private final CatalogRepository searchRepository;
    private final FilterSelection filterState;
    private final TextView allButton;
    private final TextView movieButton;
    private final TextView seriesButton;
    /**
     * The count call in flight for each type, or null when none is running; bind checks these to
     * avoid starting duplicate loads.
     */
    private Call movieCall;
    private Call seriesCall;

    SearchFilterController(
            View view,
            CatalogRepository searchRepository,
            FilterSelection filterState,
            FilterListener listener
    ) {
        this.searchRepository = searchRepository;
        this.filterState = filterState;
        allButton = view.findViewById(R.id.searchFilterAll);
        movieButton = view.findViewById(R.id.searchFilterMovie);
        seriesButton = view.findViewById(R.id.searchFilterSeries);
        allButton.setOnClickListener(v -> onAllClick(listener, v));
        movieButton.setOnClickListener(v -> onMovieClick(listener, v));
        seriesButton.setOnClickListener(v -> onSeriesClick(listener, v));
    }

    void bind(BrowseQuery request) {
        styleFilterButton(allButton, "all".equals(request.getType()));
        styleFilterButton(movieButton, "movie".equals(request.getType()));
        styleFilterButton(seriesButton, "series".equals(request.getType()));
        // Reloads when the query changed, or when counts are still missing and nothing is loading,
        // for example after an earlier call failed and onError cleared its field; while either
        // call is still pending, no reload starts.
        if (filterState.updateRequest(request) || (!filterState.hasCounts() && movieCall == null && seriesCall == null)) {
            // Cancelling first stops calls for an older query from running alongside the new ones.
            cancelLoads();
            // The callbacks compare their request against lastRequest, so they must be given this
            // normalised instance; the raw request would fail that check whenever its type is not
            // "all".
            BrowseQuery countRequest = filterState.lastRequest;
            movieCall = loadFilterCount(countRequest, "movie", true);
            seriesCall = loadFilterCount(countRequest, "series", false);
        }
        // Runs on every bind, so labels show whatever totals are already known and plain labels
        // while they are -1.
        updateButtons();
    }

    void cancelLoads() {
        if (movieCall != null) {
            movieCall.cancel();
            movieCall = null;
        }
        if (seriesCall != null) {
            seriesCall.cancel();
            seriesCall = null;
        }
    }

    // Results are only applied while the request is still the current one.
    private Call loadFilterCount(BrowseQuery request, String type, boolean isMovie) {
        return searchRepository.totalCount(
                null,
                request.toBuilder().setType(type).build(),
                new ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The result is cast to Integer, so the repository must deliver an Integer
                        // for a total count.
                        applyCount((Integer) result);
                    }

                    @Override
                    public void onError(LoadError error) {
                        // On failure the total stays -1 and only the call field is cleared, which
                        // lets a later bind retry; a failure for an outdated query changes
                        // nothing.
                        if (request.equals(getFilterState(SearchFilterController.this).lastRequest)) {
                            if (isMovie) {
                                setMovieCall(SearchFilterController.this, null);
                            } else {
                                setSeriesCall(SearchFilterController.this, null);
                            }
                        }
                    }

                    public void applyCount(Integer total) {
                        if (request.equals(getFilterState(SearchFilterController.this).lastRequest)) {
                            if (isMovie) {
                                getFilterState(SearchFilterController.this).movieTotal = total;
                                setMovieCall(SearchFilterController.this, null);
                            } else {
                                getFilterState(SearchFilterController.this).seriesTotal = total;
                                setSeriesCall(SearchFilterController.this, null);
                            }
                            refreshButtons(SearchFilterController.this);
                        }
                    }
                }
        );
    }

    private void updateButtons() {
        // For example, 40 movies and 12 series show 52 on the all button; if either total is -1,
        // the all button shows its bare label.
        setCountText(
                allButton,
                R.string.search_filter_all,
                filterState.hasCounts() ? filterState.movieTotal + filterState.seriesTotal : -1
        );
        setCountText(movieButton, R.string.search_filter_movies, filterState.movieTotal);
        setCountText(seriesButton, R.string.search_filter_series, filterState.seriesTotal);
    }

    private static void onAllClick(FilterListener listener, View view) {
        listener.onFilterSelected("all");
    }

    private static void onMovieClick(FilterListener listener, View view) {
        listener.onFilterSelected("movie");
    }

    private static void onSeriesClick(FilterListener listener, View view) {
        listener.onFilterSelected("series");
    }

    private static void styleFilterButton(TextView button, boolean selected) {
        button.setSelected(selected);
        button.setTextColor(ContextCompat.getColor(
                button.getContext(),
                selected ? R.color.netflix_blue : R.color.text_secondary
        ));
    }

    private static void setCountText(TextView button, int labelRes, int total) {
        String label = button.getContext().getString(labelRes);
        // A negative total shows only the label; otherwise the label and the formatted count are
        // combined through a format string.
        button.setText(total < 0 ? label : button.getContext().getString(
                R.string.search_filter_label_with_count,
                label,
                TextFormatter.formatCount(total)
        ));
    }

    /**
     * These static accessors let the anonymous callback in loadFilterCount read and update the
     * controller's state.
     */
    static FilterSelection getFilterState(SearchFilterController controller) {
        return controller.filterState;
    }

    static void setMovieCall(SearchFilterController controller, Call call) {
        controller.movieCall = call;
    }

    static void setSeriesCall(SearchFilterController controller, Call call) {
        controller.seriesCall = call;
    }

    static void refreshButtons(SearchFilterController controller) {
        controller.updateButtons();
    }
}
