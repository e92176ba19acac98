/*
 * Thin wrapper over AffiliateApi. Each method gets the API from the client factory, enqueues the
 * call, and wraps the caller's callback with ApiCallback.reasonedResponse. Calls are asynchronous
 * and return nothing; results arrive only through the callback.
 */
package data;

import app.network.ApiCallback;
import app.network.ApiClientFactory;

import com.zenledor.android.network.apis.AffiliateApi;
import com.zenledor.android.network.model.affiliate.AffiliateResponse;
import com.zenledor.android.network.model.affiliate.CommissionPage;

/**
 * Affiliate program calls. A response the server flags as an error reaches onError.
 */
public class AffiliateRepository {

    private final ApiClientFactory serviceLocator;

    public AffiliateRepository(ApiClientFactory serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    /**
     * The API is requested from the factory on each call rather than kept in a field.
     */
    private AffiliateApi api() {
        return serviceLocator.createApi(AffiliateApi.class);
    }

    /** The first load of the screen; the same summary as refresh. */
    public void load(ApiCallback<AffiliateResponse> callback) {
        refresh(callback);
    }

    public void refresh(ApiCallback<AffiliateResponse> callback) {
        api().summary().enqueue(ApiCallback.reasonedResponse(callback));
    }

    /** Applies to the program; the answer is the new summary. */
    public void join(ApiCallback<AffiliateResponse> callback) {
        api().join().enqueue(ApiCallback.reasonedResponse(callback));
    }

    /**
     * The page number goes to the server unchanged; no range check happens here.
     */
    public void loadPage(int page, ApiCallback<CommissionPage> callback) {
        api().commissions(page).enqueue(ApiCallback.reasonedResponse(callback));
    }
}
