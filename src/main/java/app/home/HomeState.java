package app.home;

import java.util.Collections;
import java.util.List;

/** Loading/empty/error/content state of the home screen. */
public final class HomeState {

    public final List<HomeSection> items;
    public final boolean showEmpty;
    public final boolean showError;
    public final boolean showRetry;

    private HomeState(List<HomeSection> items, boolean showEmpty,
                      boolean showError, boolean showRetry) {
        this.items = items;
        this.showEmpty = showEmpty;
        this.showError = showError;
        this.showRetry = showRetry;
    }

    static HomeState loading() {
        // No rows with showRetry set, so the result has showEmpty true and the other flags false.
        return of(Collections.emptyList(), true, false, false);
    }

    static HomeState of(List<HomeSection> rows, boolean showRetry,
                        boolean failed, boolean loading) {
        // showEmpty and showError apply only when there are no rows. showError is suppressed
        // whenever showRetry is set.
        boolean empty = rows.isEmpty();
        return new HomeState(rows,
                empty && showRetry,
                empty && failed && !showRetry,
                loading && showRetry);
    }
}
