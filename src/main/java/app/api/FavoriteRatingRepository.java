package app.api;

import app.network.ApiCallback;
import app.network.ApiClientFactory;

import b8.b_2;

import com.zenledor.android.network.apis.FavouriteApi;
import com.zenledor.android.network.model.FavoriteModel;

public class FavoriteRatingRepository {
    private final ApiClientFactory locator;

    public FavoriteRatingRepository(ApiClientFactory locator) {
        this.locator = locator;
    }

    private FavouriteApi getFavouriteApi() {
        return (FavouriteApi) this.locator.createApi(FavouriteApi.class);
    }

    public b_2 addVideoRating(String contentId, String rating, ApiCallback callback) {
        // addvideorating takes the rating before the content id, the reverse of this method's
        // parameters.
        b_2<FavoriteModel> call = getFavouriteApi().addvideorating(rating, contentId);
        call.v(callback);
        return call;
    }

    public b_2 removeVideoRating(String contentId, ApiCallback callback) {
        b_2<FavoriteModel> call = getFavouriteApi().removevideorating(contentId);
        call.v(callback);
        return call;
    }
}
