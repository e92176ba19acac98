/*
 * Fetches a title's details and related titles, handing each answer to the caller unfiltered.
 */
package app.api;

import app.network.ApiCallback;
import app.network.ApiClientFactory;

import com.zenledor.android.network.apis.DetailsApi;
import com.zenledor.android.network.model.details.DetailsResponse;
import com.zenledor.android.network.model.details.RelatedResponse;

public class DetailsRepository {
    private final ApiClientFactory serviceLocator;

    public DetailsRepository(ApiClientFactory serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    public retrofit2.Call fetchDetails(String id, String type, ApiCallback<DetailsResponse> callback) {
        // The endpoint takes the type before the id, the reverse of this method's parameters.
        retrofit2.Call<DetailsResponse> call = serviceLocator.createApi(DetailsApi.class).details(type, id);
        call.enqueue(callback);
        return call;
    }

    public retrofit2.Call fetchRelated(String id, ApiCallback<RelatedResponse> callback) {
        retrofit2.Call<RelatedResponse> call = serviceLocator.createApi(DetailsApi.class).related(id);
        call.enqueue(callback);
        return call;
    }
}
