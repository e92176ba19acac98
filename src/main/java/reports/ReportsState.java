/*
 * Immutable snapshot of the reports screen: the loaded list, a refresh flag and the last error. It
 * is built only through factories, which carry the previous list forward.
 */
package reports;

import app.network.LoadError;

import com.zenledor.android.models.GetReportsModel;

import java.util.List;

public final class ReportsState {

    /** null = هنوز چیزی بارگذاری نشده است. */
    public final List<GetReportsModel> items;
    public final boolean          refreshing;
    /** غیر-null وقتی آخرین بارگذاری خطا داده است. */
    public final LoadError         error;

    private ReportsState(List<GetReportsModel> items, boolean refreshing, LoadError error) {
        this.items      = items;
        this.refreshing = refreshing;
        this.error      = error;
    }

    public static ReportsState of(List<GetReportsModel> items) {
        return new ReportsState(items, false, null);
    }

    public static ReportsState failure(ReportsState previous, LoadError error) {
        return new ReportsState(previous == null ? null : previous.items, false, error);
    }

    public static ReportsState refreshingFrom(ReportsState previous) {
        return new ReportsState(previous == null ? null : previous.items, true, null);
    }

    public boolean hasItems() {
        return items != null;
    }

    public boolean isEmpty() {
        return items != null && items.isEmpty();
    }

    /**
     * An error is reported only while no list has loaded, so a failed refresh over existing items
     * still shows those items.
     */
    public boolean hasError() {
        return error != null && !hasItems();
    }

    /**
     * Likewise, the refreshing flag is hidden once a list exists, so a reload over shown items
     * reports false.
     */
    public boolean isRefreshing() {
        return refreshing && !hasItems();
    }
}
