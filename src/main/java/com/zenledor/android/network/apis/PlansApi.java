/*
 * Retrofit interface for buying plans: listing plans, checking a discount code, getting a payment
 * link, and reading purchase status by a return key.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.plans.DiscountCheckResponse;
import com.zenledor.android.network.model.plans.PaymentLinkResponse;
import com.zenledor.android.network.model.plans.PlansResponse;
import com.zenledor.android.network.model.plans.PurchaseStatusResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PlansApi {

    @GET("plans")
    Call<PlansResponse> plans();

    /**
     * The dedicated domain flag is an int form field, so it is sent as a number rather than as
     * true or false.
     */
    @FormUrlEncoded
    @POST("discount/check")
    Call<DiscountCheckResponse> checkCode(@Field("plan_id") long planId,
                                          @Field("code") String code,
                                          @Field("dedicated_domain") int dedicatedDomain);

    /**
     * The return key is sent under the same name, return_key, that the status query below uses, so
     * the same value can be passed to both calls.
     */
    @FormUrlEncoded
    @POST("payment/link")
    Call<PaymentLinkResponse> paymentLink(@Field("plan_id") long planId,
                                          @Field("dedicated_domain") int dedicatedDomain,
                                          @Field("code") String code,
                                          @Field("return_key") String returnKey);

    /**
     * A GET, so the return key travels in the query string.
     */
    @GET("purchase/status")
    Call<PurchaseStatusResponse> status(@Query("return_key") String returnKey);
}
