/*
 * Declares a GET that checks for an update and a POST that claims the update gift.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.update.UpdateCheckResponse;
import com.zenledor.android.network.model.update.UpdateGiftResponse;

import retrofit2.http.GET;
import retrofit2.http.POST;

public interface UpdateApi {

    @GET("update/check")
    Call<UpdateCheckResponse> check();

    /**
     * The method takes no body, so Retrofit sends the POST with an empty request body.
     */
    @POST("update/gift")
    Call<UpdateGiftResponse> claimGift();
}
