/*
 * Loads the user's reports through the repository and publishes each stage as a ReportsState. A
 * refreshing state comes first, then success or failure. Each state is derived from the current
 * value, so a loaded list survives failed reloads.
 */
package reports;

import app.api.ReportsRepository;
import app.network.ApiCallback;
import app.network.LoadError;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zenledor.android.models.GetReportsModel;

import java.util.List;

import container.AppContainer;

import retrofit2.Call;

public class ReportsViewModel extends ViewModel {

    private final ReportsRepository repository;
    private final MutableLiveData<ReportsState> resultsLiveData = new MutableLiveData<>();

    /**
     * Non-null while a request is in flight; loadReports uses it to ignore repeat calls.
     */
    private Call loadingTask;

    public ReportsViewModel() {
        this.repository = AppContainer.getInstance().getReportsRepository();
    }

    @Override
    protected void onCleared() {
        if (loadingTask != null) {
            loadingTask.cancel();
            loadingTask = null;
        }
    }

    /**
     * درخواست گزارش‌ها را شروع می‌کند؛ اگر درخواستی در جریان باشد کاری
     * نمی‌کند.
     */
    public void loadReports() {
        if (this.loadingTask != null) {
            return;
        }

        // Publishes before the request starts and keeps any earlier list, so the screen is not
        // cleared.
        this.resultsLiveData.setValue(ReportsState.refreshingFrom(this.resultsLiveData.getValue()));

        this.loadingTask = this.repository.fetchUserReports(new ApiCallback<List<GetReportsModel>>() {
            @Override public void onSuccess(List<GetReportsModel> result) {
                // Cleared before publishing so an observer reacting to the new state can start
                // another load.
                loadingTask = null;
                resultsLiveData.setValue(ReportsState.of(result));
            }

            @Override public void onError(LoadError error) {
                loadingTask = null;
                resultsLiveData.setValue(ReportsState.failure(resultsLiveData.getValue(), error));
            }
        });
    }

    /**
     * فقط زمانی بارگذاری را شروع می‌کند که هنوز وضعیتی وجود نداشته باشد.
     */
    public void loadIfNeeded() {
        // A null value means nothing has been published yet, e.g. on first screen open; after
        // that, reloads need loadReports directly.
        if (this.resultsLiveData.getValue() == null) {
            loadReports();
        }
    }

    public LiveData<ReportsState> getResults() {
        return this.resultsLiveData;
    }
}
