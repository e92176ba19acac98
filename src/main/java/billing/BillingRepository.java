/*
 * Turns each billing action into one asynchronous PlansApi call: listing plans, checking a
 * discount code, creating a payment link and fetching a purchase's status by its return key. Each
 * method builds the API through the factory, enqueues the call and delivers the outcome to the
 * caller's callback through ApiCallback.reasonedResponse.
 */
package billing;

import app.network.ApiCallback;
import app.network.ApiClientFactory;

import com.zenledor.android.network.apis.PlansApi;
import com.zenledor.android.network.model.plans.DiscountCheckResponse;
import com.zenledor.android.network.model.plans.PaymentLinkBody;
import com.zenledor.android.network.model.plans.PaymentLinkResponse;
import com.zenledor.android.network.model.plans.PlansResponse;
import com.zenledor.android.network.model.plans.PurchaseStatusResponse;

/**
 * Plans and checkout calls of {@link PlansApi}. A response flagged as an error by the server
 * reaches the callback's onError.
 */
public class BillingRepository {

    private final ApiClientFactory serviceLocator;

    public BillingRepository(ApiClientFactory serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    private PlansApi api() {
        // A new API is requested from the factory on every call, and this class keeps nothing
        // between calls.
        return serviceLocator.createApi(PlansApi.class);
    }

    public void fetchPlans(ApiCallback<PlansResponse> callback) {
        api().plans().enqueue(ApiCallback.reasonedResponse(callback));
    }

    public void checkDiscount(long planId, String code, boolean dedicated, ApiCallback<DiscountCheckResponse> callback) {
        // The dedicated flag goes to the server as 1 or 0, as it does in createPaymentLink.
        api().checkCode(planId, code, dedicated ? 1 : 0).enqueue(ApiCallback.reasonedResponse(callback));
    }

    public void createPaymentLink(PaymentLinkBody body, ApiCallback<PaymentLinkResponse> callback) {
        // Only planId, dedicated (as 1 or 0), code and returnKey are taken from the body.
        api().paymentLink(body.planId, body.dedicated ? 1 : 0, body.code, body.returnKey)
                .enqueue(ApiCallback.reasonedResponse(callback));
    }

    public void fetchPurchaseStatus(String returnKey, ApiCallback<PurchaseStatusResponse> callback) {
        api().status(returnKey).enqueue(ApiCallback.reasonedResponse(callback));
    }
}
