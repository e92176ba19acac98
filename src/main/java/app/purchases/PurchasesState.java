/*
 * Immutable snapshot of a refresh flag, the last error and the last loaded purchases, from which
 * the screen derives its mode. The three checks are read together: loading and error apply only
 * while nothing has been loaded. Once purchases exist, the content mode stays on through later
 * refreshes and failures.
 */
package app.purchases;

import app.network.LoadError;

import com.zenledor.android.network.model.purchases.Purchases;

/**
 * One snapshot of the purchases screen. purchases and sections stay from the last success while a
 * refresh runs or after it fails.
 */
public final class PurchasesState {

    /** A request is in flight. */
    public final boolean refreshing;
    /** The last request's error, or null after a success. */
    public final LoadError error;
    public final Purchases purchases;
    public final PurchaseSections sections;

    public PurchasesState(boolean refreshing, LoadError error, Purchases purchases, PurchaseSections sections) {
        this.refreshing = refreshing;
        this.error = error;
        this.purchases = purchases;
        this.sections = sections;
    }

    /** The first load, with nothing to show yet. */
    public boolean isLoading() {
        return refreshing && purchases == null;
    }

    /** Failed with nothing to show. */
    public boolean hasError() {
        // Needs a finished request, no data and an error; a failure after data was loaded keeps
        // showing that data.
        return !refreshing && purchases == null && error != null;
    }

    /** Content is on screen, so pull-to-refresh applies. */
    public boolean isRefreshing() {
        // True whenever purchases were ever loaded, whether or not a request is running.
        return purchases != null;
    }
}
