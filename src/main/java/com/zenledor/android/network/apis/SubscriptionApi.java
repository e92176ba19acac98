/*
 * Retrofit interface for subscription and usage calls: three count endpoints that each take an id
 * and return an ActiveStatus, a subscription status check, purchase history, and the gift reward.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.ActiveStatus;
import com.zenledor.android.network.model.ActiveStatusNew;
import com.zenledor.android.network.model.RatingModel;
import com.zenledor.android.network.model.purchases.Purchases;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface SubscriptionApi {

    @GET("ads_watch_count")
    Call<ActiveStatus> ads_watch_count(@Query("id") String id);

    /**
     * Like the other count calls this is a GET, so the id travels in the query string.
     */
    @GET("watch_count")
    Call<ActiveStatus> setwatch_count(@Query("id") String id);

    @GET("watch_count_admin")
    Call<ActiveStatus> setwatch_count_admin(@Query("id") String id);

    /**
     * Takes no parameters and returns ActiveStatusNew rather than the ActiveStatus of the count
     * calls.
     */
    @GET("check_user_subscription_status")
    Call<ActiveStatusNew> getActiveStatus();

    @GET("account/purchases")
    Call<Purchases> purchases();

    /** The free-gift reward of a trigger; status "success" when granted. */
    @FormUrlEncoded
    @POST("gifts/reward")
    Call<RatingModel> reward(@Field("trigger") String trigger);
}
