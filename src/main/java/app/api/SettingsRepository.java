/*
 * Loads the server configuration and, unless the answer is flagged as an error, stores it through
 * AppSettings.applyConfiguration before calling onSuccess. A flagged answer becomes onError with
 * its message and reason, and nothing is stored.
 */
package app.api;

import app.network.ApiCallback;
import app.network.LoadError;

import com.zenledor.android.core.config.AppSettings;
import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.apis.ConfigurationApi;
import com.zenledor.android.network.model.config.Configuration;

import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * Fetches the server configuration and stores it in the app settings before the caller hears of
 * it, so callers read the new values from AppSettings.
 */
public class SettingsRepository {

    private final ConfigurationApi api;
    private final AppSettings settings;

    public SettingsRepository(Retrofit retrofit, AppSettings settings) {
        // The proxy is created once from the Retrofit given here, so it keeps using that instance
        // even if a different one is built later.
        this.api = retrofit.create(ConfigurationApi.class);
        this.settings = settings;
    }

    public Call<Configuration> fetchConfiguration(ApiCallback<Configuration> callback) {
        Call<Configuration> call = api.getConfigurationData();
        call.enqueue(new ApiCallback<Configuration>() {
            @Override
            public void onSuccess(Configuration config) {
                // A server-flagged error (for example session_revoked) is not stored.
                Object body = config;
                if (body instanceof ReasonedResponse && ((ReasonedResponse) body).isError()) {
                    ReasonedResponse failed = (ReasonedResponse) body;
                    callback.onError(LoadError.serverMessageWithReason(failed.message, failed.reason()));
                    return;
                }
                // Stored before the callback, so code run from onSuccess already sees the new
                // values in AppSettings.
                settings.applyConfiguration(config);
                callback.onSuccess(config);
            }

            @Override
            public void onError(LoadError error) {
                callback.onError(error);
            }
        });
        return call;
    }
}
