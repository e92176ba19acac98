package app.ui.common;

/** Listener for query events. */
public interface QueryListener {

    /** Called with the new query text. */
    void onQueryChanged(String query);

    /** Called when the query is cleared. */
    void onQueryCleared();
}
