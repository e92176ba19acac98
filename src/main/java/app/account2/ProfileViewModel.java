/*
 * Holds the profile summary and two counts as LiveData for ProfileFragment. The summary is seeded
 * from ProfileCache at construction and on each refresh. pendingRequest keeps at most one fetch in
 * flight and is cancelled when the view model is cleared. The two count sources are taken lazily
 * from container services on first request and reused afterwards.
 */
package app.account2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import retrofit2.Call;
import app.network.ApiCallback;
import app.network.LoadError;

import com.zenledor.android.network.model.profile.ProfileSummary;

import container.AppContainer;

public class ProfileViewModel extends ViewModel {
    private final ProfileCache cache = AppContainer.getInstance().getProfileCache();
    private final MutableLiveData<ProfileSummary> summaryLiveData = new MutableLiveData<>();
    private Call pendingRequest;
    private LiveData<Integer> continueCountLiveData;
    private LiveData<Integer> downloadCountLiveData;

    public ProfileViewModel() {
        // Lets the screen show a cached summary at once; the value is null when none is valid.
        summaryLiveData.setValue(cache.getValidSummary());
    }

    @Override
    protected void onCleared() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
    }

    public void refresh() {
        // On a fresh cache, fetchSummary calls onSuccess synchronously and returns null, so
        // pendingRequest ends up null and later refreshes are not blocked.
        if (pendingRequest != null) {
            return;
        }
        summaryLiveData.setValue(cache.getValidSummary());
        pendingRequest = cache.fetchSummary(new ApiCallback<ProfileSummary>() {
            @Override
            public void onSuccess(ProfileSummary summary) {
                pendingRequest = null;
                summaryLiveData.setValue(summary);
            }

            @Override
            public void onError(LoadError error) {
                // On error the previously shown summary is kept; only the pending marker is
                // cleared.
                pendingRequest = null;
            }
        });
    }

    public LiveData<ProfileSummary> getSummary() {
        return summaryLiveData;
    }

    public LiveData<Integer> getContinueCount() {
        if (continueCountLiveData == null) {
            continueCountLiveData = AppContainer.getInstance().getWatchSyncStore().asLiveData();
        }
        return continueCountLiveData;
    }

    public LiveData<Integer> getDownloadCount() {
        if (downloadCountLiveData == null) {
            downloadCountLiveData = AppContainer.getInstance().getDownloadManager().getDownloadsLiveData();
        }
        return downloadCountLiveData;
    }
}
