/*
 * Asks the server to send a movie or an episode to the TV. The flag picks the type code "e" for an
 * episode or "m" for a movie, which is sent along with the id; the enqueued Call is returned.
 */
package app.api;

import app.network.ApiCallback;
import app.network.ApiClientFactory;

import com.zenledor.android.models.tv.TvSendResponse;
import com.zenledor.android.network.apis.TvApi;

public class TvSendRepository {

    private final ApiClientFactory serviceLocator;

    public TvSendRepository(ApiClientFactory serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    public retrofit2.Call send(boolean episode, long id, ApiCallback<TvSendResponse> callback) {
        retrofit2.Call<TvSendResponse> call = serviceLocator.createApi(TvApi.class).send(episode ? "e" : "m", id);
        call.enqueue(ApiCallback.reasonedResponse(callback));
        return call;
    }
}
