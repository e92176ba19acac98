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

    /**
     * The call is returned so the caller can cancel it.
     */
    public b8.b_2 fetchRemote(ApiCallback<TvRemoteResponse> callback) {
        b8.b_2<TvRemoteResponse> call =
                serviceLocator.createApi(TvRemoteApi.class).remote();
        call.v(ApiCallback.reasonedResponse(callback));
        return call;
    }

    /**
     * The action and slug are passed through as given; the returned call lets the caller cancel.
     */
    public b8.b_2 control(String action, String slug, ApiCallback<TvControlResponse> callback) {
        b8.b_2<TvControlResponse> call =
                serviceLocator.createApi(TvRemoteApi.class).control(action, slug);
        call.v(ApiCallback.reasonedResponse(callback));
        return call;
    }
}
