package com.zenledor.android.network.apis;

import b8.Call;

import com.zenledor.android.network.model.update.UpdateCheckResponse;
import com.zenledor.android.network.model.update.UpdateGiftResponse;

import d8.GET;
import d8.POST;

public interface UpdateApi {

    @GET("update/check")
    Call<UpdateCheckResponse> check();

    /**
     * This POST sends no body, fields or query parameters.
     */
    @POST("update/gift")
    Call<UpdateGiftResponse> claimGift();
}
