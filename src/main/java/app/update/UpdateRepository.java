/*
 * Implements both the network side and the stored side of update handling. checkForUpdate calls
 * the check endpoint and, when the reply carries update info, saves it with the current clock time
 * before passing it on. claimGift passes the gift endpoint's result through unchanged. getLatest
 * and getLastCheckTime read back the saved JSON and timestamp. ApiProvider is asked for the API on
 * every call.
 */
package app.update;

import app.json.JsonMapper;
import app.network.ApiCallback;
import app.network.LoadError;
import app.settings2.PreferenceStore;
import app.util.Clock;

import com.zenledor.android.network.apis.UpdateApi;
import com.zenledor.android.network.model.update.UpdateCheckResponse;
import com.zenledor.android.network.model.update.UpdateGiftResponse;
import com.zenledor.android.network.model.update.UpdateInfo;

/**
 * Asks the server for the current update information (update/check), claims update gifts
 * (update/gift) and keeps the last answer in the preferences.
 */
public class UpdateRepository implements UpdateService, UpdateStore {

    public interface ApiProvider {
        UpdateApi get();
    }

    /**
     * Preference keys; changing either leaves earlier stored answers out of reach of getLatest and
     * getLastCheckTime.
     */
    private static final String KEY_INFO = "update_info_json";
    private static final String KEY_CHECKED_AT = "update_last_check_at";

    private final ApiProvider apiProvider;
    private final PreferenceStore preferences;
    private final JsonMapper json;
    private final Clock clock;

    public UpdateRepository(ApiProvider apiProvider, PreferenceStore preferences, JsonMapper json, Clock clock) {
        this.apiProvider = apiProvider;
        this.preferences = preferences;
        this.json = json;
        this.clock = clock;
    }

    @Override
    public void checkForUpdate(ApiCallback<UpdateInfo> callback) {
        apiProvider.get().check().enqueue(ApiCallback.reasonedResponse(new ApiCallback<UpdateCheckResponse>() {
            @Override
            public void onSuccess(UpdateCheckResponse response) {
                // A reply without update info counts as an error that carries the server's
                // message, and nothing is stored, so the last check time stays as it was.
                if (response.update == null) {
                    callback.onError(LoadError.serverMessage(response.message));
                    return;
                }
                // Saved before the callback, so code reacting to success already sees the new info
                // and time through getLatest.
                saveUpdateInfo(response.update);
                callback.onSuccess(response.update);
            }

            @Override
            public void onError(LoadError error) {
                callback.onError(error);
            }
        }));
    }

    @Override
    public void claimGift(ApiCallback<UpdateGiftResponse> callback) {
        apiProvider.get().claimGift().enqueue(ApiCallback.reasonedResponse(callback));
    }

    @Override
    public void saveUpdateInfo(UpdateInfo info) {
        preferences.putString(KEY_INFO, json.toJson(info));
        preferences.putLong(KEY_CHECKED_AT, clock.now());
    }

    @Override
    public long getLastCheckTime() {
        return preferences.getLong(KEY_CHECKED_AT);
    }

    @Override
    public UpdateInfo getLatest() {
        return json.fromJson(preferences.getString(KEY_INFO), UpdateInfo.class);
    }
}
