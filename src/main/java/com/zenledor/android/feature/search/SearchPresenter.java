package com.zenledor.android.feature.search;

import app.browse.BrowseQuery;

import com.zenledor.android.network.model.search.SuggestResponse;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the state of the search flow (query, history, suggestions, filter,
 * names) and the debounced suggestion pipeline, and reacts to user events. It
 * performs no I/O itself.
 *
 * <p>Everything that needs the outside world goes through the seams declared
 * here, which the caller wires:
 *
 * <ul>
 *   <li>{@link SuggestSource} — fetch suggestions, asynchronously.
 *   <li>{@link HistoryStore} — the persisted history.
 *   <li>{@link Scheduler} — delayed execution (debounce), cancellable.
 *   <li>{@link ViewListener} — push a fresh {@link SearchState} to the view.
 * </ul>
 *
 * <p>{@link SearchViewModel} is the Android caller.
 */
public final class SearchPresenter {

    // ── Injected collaborators ──────────────────────────────────────────────
    public interface SuggestSource {
        /**
         * Fetch suggestions for {@code query}, returning a handle so an
         * in-flight fetch can be cancelled.
         */
        Cancelable fetchSuggestions(String query, SuggestCallback<SuggestResponse> callback);
    }

    public interface SuggestCallback<T> {
        void onSuccess(T response);

        void onFailure();
    }

    public interface HistoryStore {
        List<String> history();

        void addHistory(String query);

        void removeHistory(String query);

        void clear();
    }

    public interface Scheduler {
        Cancelable schedule(Runnable action, long delayMs);
    }

    public interface Cancelable {
        void cancel();
    }

    public interface ViewListener {
        void render(SearchState state);
    }

    // ── Dependencies ────────────────────────────────────────────────────────
    private final SuggestSource source;
    private final HistoryStore store;
    private final Scheduler scheduler;
    private final ViewListener listener;

    // ── State ───────────────────────────────────────────────────────────────
    private String query = "";
    /**
     * Set by a submit and cleared by any query change or clear; while set, the mode is RESULTS and
     * suggestion deliveries are dropped.
     */
    private boolean submitted;
    private String submittedQuery = "";
    private BrowseQuery filter = BrowseQuery.defaultFilter();
    private Map names = Collections.emptyMap();
    private List history = Collections.emptyList();
    private SuggestResponse suggestions;
    /**
     * Trimmed query the current suggestions belong to, or "" when none have been shown since the
     * last clear.
     */
    private String suggestQuery = "";
    /**
     * Set when the fetch for the live query failed; reset on every query change and on clear.
     */
    private boolean suggestFailed;

    /** In-flight debounce timer; cancelled whenever the query changes. */
    private Cancelable suggestCall;

    /** In-flight fetch call; cancelled by {@link #pause()} so a late response can't resurrect state. */
    private Cancelable searchCall;

    /**
     * Response cache of at most 30 entries, keyed by the lowercased query and
     * kept in access order.
     */
    private final Map suggestCache = new LinkedHashMap(16, 0.75f, true) {
        // Access order plus this rule evicts the least recently read or written entry, so the 31st
        // insert drops one and 30 remain.
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 30;
        }
    };

    public SearchPresenter(SuggestSource source,
                           HistoryStore store,
                           Scheduler scheduler,
                           ViewListener listener) {
        this.source = source;
        this.store = store;
        this.scheduler = scheduler;
        this.listener = listener;
    }

    // ── Events ──────────────────────────────────────────────────────────────

    /** Re-read the persisted history (called on view-model init) and re-publish. */
    public void restore() {
        history = store.history();
        // Only start a suggestion when nothing is shown or pending, so a re-init doesn't schedule
        // a second debounce.
        if (suggestions == null && suggestCall == null && searchCall == null) {
            maybeSuggest();
        }
        publish();
    }

    /**
     * Cancel any in-flight work (call on view-model {@code onCleared}) so an
     * outstanding request or debounce can't deliver into cleared state.
     */
    public void pause() {
        cancelPending();
    }

    /** Persist the current query, if non-blank, to the history. */
    public void saveQuery() {
        // Stores the trimmed text without publishing; the next render shows the updated history.
        String trimmed = query.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        store.addHistory(trimmed);
        history = store.history();
    }

    /**
     * The query mutated: route it through the mode-aware path and, if it landed
     * in SUGGESTING, debounce a suggestion fetch.
     */
    public void onQueryChanged(String newText) {
        // Ignore echoes of the current text, which would otherwise cancel the pending fetch and
        // restart the debounce.
        if (newText.equals(query)) {
            return;
        }
        query = newText;
        submitted = false;
        cancelPending(); // drop any pending request
        suggestFailed = false;
        // Keep the shown suggestions while the new text extends the query they came from, e.g.
        // "ab" to "abc"; going from "ab" to "a" drops them.
        if (!isCachedPrefix(query.trim())) {
            suggestions = null;
        }
        if (query.trim().isEmpty()) {
            ensureFilter(); // with no active filters, reset to "all"
        }
        // Runs after the reset above, so at most one debounce is pending at a time.
        maybeSuggest();
        publish();
    }

    /** User submitted an explicit query: set it as the query, then {@link #search()}. */
    public void submitQuery(String submittedQuery) {
        query = submittedQuery;
        search();
    }

    /** Remove one item from history and persist. */
    public void removeHistoryItem(String item) {
        store.removeHistory(item);
        history = store.history();
        publish();
    }

    // ── Commands ────────────────────────────────────────────────────────────

    /**
     * Submit the current query and/or filter. Does nothing when the query is
     * blank and no filter is set; a non-blank query is saved to the history.
     */
    public void search() {
        String trimmed = query.trim();
        if (trimmed.isEmpty() && !hasFilter(filter)) {
            return;
        }
        if (!trimmed.isEmpty()) {
            store.addHistory(trimmed);
            history = store.history();
        }
        // Stored trimmed; a one-character query is kept here, unlike in trimmedQuery().
        submittedQuery = trimmed;
        submit();
    }

    private void submit() {
        // Set before publishing so the rendered mode is RESULTS and any late suggestion is
        // rejected by isCurrentQuery.
        submitted = true;
        cancelPending();
        publish();
    }

    /**
     * Apply a filter selection from the chip UI, with its already resolved
     * {@code names}, then submit. The filter's keyword is cleared.
     *
     * <p>A "clear" is an empty filter with no typed text — it collapses back to
     * {@link SearchMode.Mode#IDLE} rather than submitting into an empty RESULTS state.
     */
    public void applyFilters(BrowseQuery f, Map n) {
        // The keyword is cleared here; the typed query reaches the results only through
        // submittedQuery.
        filter = f.toBuilder().setQuery(null).build();
        names = n;
        // Once submitted, the earlier submitted query stays; otherwise typed text under two
        // characters becomes "".
        if (!submitted) {
            submittedQuery = trimmedQuery();
        }

        if (query.trim().isEmpty() && !hasFilter(filter)) {
            submitted = false;
            publish();
            return;
        }
        submit();
    }

    /**
     * Clear everything back to a neutral start: empty query, cleared filter, no
     * suggestions. Returns {@code false} when there was nothing to clear.
     */
    public boolean clearSearch() {
        // Check filters too, not just the query: a neutral query can still come
        // with an active filter.
        if (query.isEmpty() && !submitted && !hasFilter(filter)) {
            return false;
        }
        // Also reached with a whitespace-only query, since the check above doesn't trim.
        cancelPending();
        query = "";
        submitted = false;
        submittedQuery = "";
        filter = BrowseQuery.defaultFilter();
        names = Collections.emptyMap();
        suggestions = null;
        suggestQuery = "";
        suggestFailed = false;
        publish();
        return true;
    }

    /** Wipe the saved history and persist. */
    public void clearHistory() {
        store.clear();
        history = store.history();
        publish();
    }

    /**
     * Snapshot of the live input:
     * {@code (text, submitted, query, filter, names)}.
     */
    public static final class SearchSnapshot {
        public final String text;
        public final boolean submitted;
        public final String query;
        public final BrowseQuery filter;
        public final Map names;

        public SearchSnapshot(String text, boolean submitted, String query, BrowseQuery filter, Map names) {
            this.text = text;
            this.submitted = submitted;
            this.query = query;
            this.filter = filter;
            this.names = names;
        }
    }

    /** Current live input as a plain value object (no publish, no history I/O). */
    public SearchSnapshot snapshot() {
        return new SearchSnapshot(query, submitted, submittedQuery, filter, names);
    }

    /**
     * Restore a prior {@link #snapshot()} verbatim, bypassing the transforms of
     * {@link #search()}/{@link #applyFilters}. The caller publishes afterward.
     */
    public void restoreSnapshot(SearchSnapshot s) {
        query = s.text;
        submitted = s.submitted;
        submittedQuery = s.query;
        filter = s.filter;
        names = s.names;
    }

    // ── The pipeline ────────────────────────────────────────────────────────

    /** Delay before a suggestion fetch is started. */
    private static final long DEBOUNCE_MS = 300;

    private void maybeSuggest() {
        // Only SUGGESTING fetches, which means at least two trimmed characters and not submitted.
        if (currentMode() != SearchMode.Mode.SUGGESTING) {
            return;
        }
        String q = query.trim();
        // Cache keys are lowercased, so "Abc" and "abc" share one entry.
        SuggestResponse cached = (SuggestResponse) suggestCache.get(normalizeKey(q));
        // A cache hit fills the suggestions without publishing; both callers publish right after.
        if (cached != null) {
            suggestions = cached;
            suggestQuery = q;
            return;
        }
        final String queryToFetch = q;
        // Captures the trimmed text now; delivery later checks it against the live query.
        suggestCall = scheduler.schedule(() -> suggestDelayed(queryToFetch), DEBOUNCE_MS);
    }

    private void suggestDelayed(String queryAtSchedule) {
        startSuggest(queryAtSchedule);
    }

    private void startSuggest(final String queryToFetch) {
        // The debounce has fired; from here the pending work is the fetch held in searchCall.
        suggestCall = null;
        searchCall = source.fetchSuggestions(queryToFetch, new SuggestCallback<SuggestResponse>() {
            @Override
            public void onSuccess(SuggestResponse response) {
                deliverSuggestions(response);
            }

            public void deliverSuggestions(SuggestResponse response) {
                // Cached even when the input has moved on, so returning to this query needs no
                // fetch.
                suggestCache.put(normalizeKey(queryToFetch), response);
                if (isCurrentQuery(queryToFetch)) {
                    searchCall = null;
                    suggestions = response;
                    suggestQuery = queryToFetch;
                    publish();
                }
            }

            @Override
            public void onFailure() {
                if (isCurrentQuery(queryToFetch)) {
                    searchCall = null;
                    suggestions = null;
                    suggestFailed = true;
                    publish();
                }
            }
        });
    }

    /**
     * Whether a fetch for {@code queryAtSchedule} still describes the live
     * input. Checked on delivery because input keeps changing while a request
     * is in flight.
     */
    private boolean isCurrentQuery(String queryAtSchedule) {
        // Exact, case-sensitive match on the trimmed live text, e.g. a fetch for "Ab" is dropped
        // once the text is "ab".
        return !submitted && queryAtSchedule.equals(query.trim());
    }

    private void cancelPending() {
        // Handles are nulled after cancelling so restore() sees nothing in flight; a null handle
        // is skipped.
        if (suggestCall != null) {
            suggestCall.cancel();
            suggestCall = null;
        }
        if (searchCall != null) {
            searchCall.cancel();
            searchCall = null;
        }
    }

    // ── Internals ───────────────────────────────────────────────────────────

    private void ensureFilter() {
        if (filter.countActiveFilters() == 0) {
            filter = filter.toBuilder().setType("all").setGenres(java.util.Collections.emptyList()).build();
        }
    }

    private String trimmedQuery() {
        String trimmed = query.trim();
        // Fewer than two characters maps to "", e.g. " a " gives "" and " ab " gives "ab".
        return trimmed.length() >= 2 ? trimmed : "";
    }

    private SearchMode.Mode currentMode() {
        return SearchMode.modeFor(query, submitted, hasFilter(filter));
    }

    private boolean isCachedPrefix(String value) {
        // The current suggestions are kept while the query still starts with the
        // query they were fetched for (case-insensitive).
        if (suggestions == null || suggestQuery.isEmpty()) {
            return false;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        String cachedLower = suggestQuery.toLowerCase(Locale.ROOT);
        return lower.startsWith(cachedLower);
    }

    private static String normalizeKey(String value) {
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * Built fresh on every publish; the two filters differ only in keyword, e.g. an unsubmitted
     * "ab" gives keywords "" and "ab".
     */
    public SearchState buildState() {
        // Keyword is the submitted query once submitted, else empty.
        BrowseQuery showFilter = filter.toBuilder()
                .setQuery(submitted ? submittedQuery : "")
                .build();

        // Keyword is the submitted query once submitted, else the typed text
        // (when at least two characters). Only the keyword field is swapped.
        BrowseQuery textFilter = filter.toBuilder()
                .setQuery(submitted ? submittedQuery : trimmedQuery())
                .build();

        return new SearchState(currentMode(), query, history, suggestions, suggestFailed, showFilter, textFilter, names);
    }

    @SuppressWarnings("rawtypes")
    private void publish() {
        listener.render(buildState());
    }

    static boolean hasFilter(BrowseQuery f) {
        // Any of these counts, so a category other than "all" or a non-empty sort alone reaches
        // RESULTS.
        return f.countActiveFilters() > 0
                || !"all".equals(f.getType())
                || !f.getSort().isEmpty()
                ;
    }
}
