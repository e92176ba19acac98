/*
 * Reads the TV remote state and sends control actions, each a (action, slug) pair, through
 * TvRemoteApi. Both methods wrap the callback with reasonedResponse and return the enqueued Call
 * so the caller can cancel it.
 */
package app.api;

import app.network.ApiCallback;
import app.network.ApiClientFactory;

import com.zenledor.android.network.apis.TvRemoteApi;
import com.zenledor.android.network.model.tv.TvControlResponse;
import com.zenledor.android.network.model.tv.TvRemoteResponse;

public class TvRemoteRepository {

    private final ApiClientFactory serviceLocator;

    public TvRemoteRepository(ApiClientFactory serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    public retrofit2.Call fetchRemote(ApiCallback<TvRemoteResponse> callback) {
        retrofit2.Call<TvRemoteResponse> call =
                serviceLocator.createApi(TvRemoteApi.class).remote();
        call.enqueue(ApiCallback.reasonedResponse(callback));
        return call;
    }

    public retrofit2.Call control(String action, String slug, ApiCallback<TvControlResponse> callback) {
        retrofit2.Call<TvControlResponse> call =
                serviceLocator.createApi(TvRemoteApi.class).control(action, slug);
        call.enqueue(ApiCallback.reasonedResponse(callback));
        return call;
    }
}
