/*
 * Sends add-rating and remove-rating requests for a video. A FavouriteApi is built by the factory
 * on each call, and each method enqueues the Retrofit call with the caller's callback and returns
 * the Call so the caller can cancel it.
 */
package app.api;

import app.network.ApiCallback;
import app.network.ApiClientFactory;

import retrofit2.Call;

import com.zenledor.android.network.apis.FavouriteApi;
import com.zenledor.android.network.model.FavoriteModel;

public class FavoriteRatingRepository {
    private final ApiClientFactory locator;

    public FavoriteRatingRepository(ApiClientFactory locator) {
        this.locator = locator;
    }

    private FavouriteApi getFavouriteApi() {
        return this.locator.createApi(FavouriteApi.class);
    }

    public Call addVideoRating(String contentId, String rating, ApiCallback callback) {
        // The rating comes before the content id in the API call, the reverse of this method's
        // parameter order.
        Call<FavoriteModel> call = getFavouriteApi().addvideorating(rating, contentId);
        call.enqueue(callback);
        return call;
    }

    public Call removeVideoRating(String contentId, ApiCallback callback) {
        Call<FavoriteModel> call = getFavouriteApi().removevideorating(contentId);
        call.enqueue(callback);
        return call;
    }
}
