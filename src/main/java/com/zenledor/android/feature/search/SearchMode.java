package com.zenledor.android.feature.search;

/**
 * The three input modes. The mode is derived from {@code (query, submitted,
 * hasFilters)} by {@link #modeFor}, so filters alone get you to
 * {@link Mode#RESULTS}.
 */
public abstract class SearchMode {

    /**
     * Submitted wins; otherwise two trimmed characters mean suggesting, e.g. " a " with a filter
     * gives RESULTS and without one IDLE.
     */
    public static Mode modeFor(String query, boolean submitted, boolean hasFilters) {
        if (submitted) {
            return Mode.RESULTS;
        } else if (query.trim().length() >= 2) {
            return Mode.SUGGESTING;
        } else {
            return hasFilters ? Mode.RESULTS : Mode.IDLE;
        }
    }

    public enum Mode {IDLE, SUGGESTING, RESULTS}
}
