/*
 * Sends subscription requests through SubscriptionApi: watch counts, ad watches, purchases,
 * rewards and active status. The counting methods enqueue with ApiCallback.empty(), so their
 * result is ignored. The fetch methods return the enqueued Call so callers can cancel it.
 * fetchActiveStatus needs a logged-in session and stores the answer in that session before passing
 * it on.
 */
package app.api;

import app.network.ApiCallback;
import app.network.ApiClientFactory;
import app.network.LoadError;
import app.session.SessionManager;

import com.zenledor.android.network.apis.SubscriptionApi;
import com.zenledor.android.network.model.ActiveStatusNew;
import com.zenledor.android.network.model.RatingModel;
import com.zenledor.android.network.model.purchases.Purchases;

public class SubscriptionRepository {

    private final SessionManager session;

    private final ApiClientFactory serviceLocator;

    private SubscriptionApi subscriptionApi() {
        return serviceLocator.createApi(SubscriptionApi.class);
    }

    public SubscriptionRepository(ApiClientFactory serviceLocator, SessionManager session) {
        this.serviceLocator = serviceLocator;
        this.session = session;
    }

    public void setWatchCount(String userId) {
        subscriptionApi().setwatch_count(userId).enqueue(ApiCallback.empty());
    }

    public void setWatchCountAdmin(String userId) {
        subscriptionApi().setwatch_count_admin(userId).enqueue(ApiCallback.empty());
    }

    public void recordAdWatch(String userId) {
        // A null or empty id sends nothing; setWatchCount and setWatchCountAdmin make no such
        // check.
        if (userId == null || userId.isEmpty()) return;
        subscriptionApi().ads_watch_count(userId).enqueue(ApiCallback.empty());
    }

    public retrofit2.Call fetchPurchases(ApiCallback<Purchases> callback) {
        retrofit2.Call<Purchases> call = subscriptionApi().purchases();
        call.enqueue(ApiCallback.reasonedResponse(callback));
        return call;
    }

    /** Asks for the free gift of a trigger (insta, telegram, shareapp); the answer's status tells if it was granted. */
    public retrofit2.Call requestReward(String trigger, ApiCallback<RatingModel> callback) {
        retrofit2.Call<RatingModel> call = subscriptionApi().reward(trigger);
        // The callback is enqueued directly, without the reasonedResponse wrapper that
        // fetchPurchases uses.
        call.enqueue(callback);
        return call;
    }

    public void fetchActiveStatus(ApiCallback<ActiveStatusNew> callback) {
        // With no login, no request is made and the error reaches the callback synchronously.
        if (!session.isLoggedIn()) {
            if (callback != null) callback.onError(LoadError.serverMessage(null));
            return;
        }
        subscriptionApi().getActiveStatus().enqueue(new ApiCallback<ActiveStatusNew>() {
            @Override
            public void onSuccess(ActiveStatusNew response) {
                // The subscription is saved before the callback runs, so the callback already sees
                // the updated session; an error leaves the session unchanged.
                session.saveSubscription(response);
                if (callback != null) callback.onSuccess(response);
            }

            @Override
            public void onError(LoadError error) {
                if (callback != null) callback.onError(error);
            }
        });
    }
}
