/*
 * Declares Retrofit calls that fetch the TV remote state and post a control command with a value.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.tv.TvControlResponse;
import com.zenledor.android.network.model.tv.TvRemoteResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface TvRemoteApi {

    @GET("tv/remote")
    Call<TvRemoteResponse> remote();

    /**
     * A null value is left out of the form body.
     */
    @FormUrlEncoded
    @POST("tv/control")
    Call<TvControlResponse> control(@Field("cmd") String cmd, @Field("value") String value);
}
