package app.index;

import app.network.ApiCallback;
import app.network.ApiClientFactory;

import com.zenledor.android.network.apis.CatalogApi;
import com.zenledor.android.network.model.catalog.BrowsePage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The first catalog page of one content type (movie, series ...), for the TV home rows.
 */
public class SearchIndex {
    private final ApiClientFactory serviceLocator;

    public SearchIndex(ApiClientFactory serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    /** Delivers the list of titles (network.model Video) of the type. */
    public retrofit2.Call fetchCategory(String type, ApiCallback callback) {
        String encoded;
        try {
            encoded = URLEncoder.encode(type, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        retrofit2.Call<BrowsePage> call = serviceLocator.createApi(CatalogApi.class)
                .browse("catalog/browse?type=" + encoded + "&page=1&per_page=24");
        call.enqueue(ApiCallback.mapped(callback, BrowsePage::getItems));
        return call;
    }
}
