package app.home;

import java.util.Collections;
import java.util.List;

/** Loading/empty/error/content state of the home screen. */
public final class HomeState {

    public final List<HomeSection> items;
    public final boolean showProgress;
    public final boolean showError;
    public final boolean showRefreshing;

    private HomeState(List<HomeSection> items, boolean showProgress,
                      boolean showError, boolean showRefreshing) {
        this.items = items;
        this.showProgress = showProgress;
        this.showError = showError;
        this.showRefreshing = showRefreshing;
    }

    static HomeState loading() {
        // No rows with loading set, so the result has showProgress true and the other flags false.
        return of(Collections.emptyList(), true, false, false);
    }

    static HomeState of(List<HomeSection> rows, boolean loading,
                        boolean failed, boolean refreshing) {
        // showProgress and showError apply only when there are no rows. showError is suppressed
        // whenever loading is set.
        boolean empty = rows.isEmpty();
        return new HomeState(rows,
                empty && loading,
                empty && failed && !loading,
                loading && refreshing);
    }
}
