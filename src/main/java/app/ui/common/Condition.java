package app.ui.common;

/** Boolean predicate. */
public interface Condition {
    /**
     * Evaluated on each call; the implementation supplies all state.
     */
    boolean test();
}
