/*
 * Requests the genre cards of one content type from the catalog API.
 */
package app.index;

import app.network.ApiCallback;
import app.network.ApiClientFactory;

import com.zenledor.android.network.apis.CatalogApi;
import com.zenledor.android.network.model.catalog.GenreCard;

import java.util.List;

/**
 * The genre cards of one content type (movie, series), for the home genre row's tabs.
 */
public class SearchIndex {
    private final ApiClientFactory serviceLocator;

    public SearchIndex(ApiClientFactory serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    /** Delivers the list of GenreCard of the type, each counting the titles of that type. */
    public retrofit2.Call fetchCategory(String type, ApiCallback callback) {
        // A new CatalogApi client is created through the factory on every call.
        retrofit2.Call<List<GenreCard>> call = serviceLocator.createApi(CatalogApi.class).genres(type);
        call.enqueue(callback);
        // The call is already queued when it is returned, so the caller can only cancel it. The
        // result arrives through the callback.
        return call;
    }
}
