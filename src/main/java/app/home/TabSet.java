package app.home;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Typed tab model: separate lists for movies & series.
 * Only non-empty types are included.
 */
public final class TabSet {

    /** Shared instance with no tabs. */
    public static final TabSet EMPTY = new TabSet(Collections.emptyList(), Collections.emptyList());

    /**
     * The given lists are stored without copying, so later changes by the caller show through
     * itemsFor.
     */
    private final List movies;
    private final List series;
    private final List types;

    private TabSet(List movies, List series) {
        this.movies = movies;
        this.series = series;

        // Build active tab list. Only non-empty types.
        List t = new ArrayList<>(2);
        if (!movies.isEmpty()) t.add("movie");
        if (!series.isEmpty()) t.add("series");
        // Computed once. A list that is emptied later still keeps its type here.
        this.types = Collections.unmodifiableList(t);
    }

    /**
     * Construct from lists. Returns EMPTY singleton when both are empty.
     */
    public static TabSet of(List movies, List series) {
        // Both empty returns the shared EMPTY instance. Null lists throw here.
        if (movies.isEmpty() && series.isEmpty()) return EMPTY;
        return new TabSet(movies, series);
    }

    /** Returns items for a given tab type, or empty list if type is unknown. */
    public List itemsFor(String type) {
        if ("movie".equals(type)) return movies;
        if ("series".equals(type)) return series;
        // Null and any other value give an empty list.
        return Collections.emptyList();
    }

    /**
     * Active tab types: movie first, then series.
     */
    public List getTypes() {
        return types;
    }
}
