package com.zenledor.android.network.apis;

import b8.Call;

import com.zenledor.android.network.model.tv.TvControlResponse;
import com.zenledor.android.network.model.tv.TvRemoteResponse;

import d8.Field;
import d8.FormUrlEncoded;
import d8.GET;
import d8.POST;

public interface TvRemoteApi {

    @GET("tv/remote")
    Call<TvRemoteResponse> remote();

    /**
     * cmd and value are both plain strings, so callers must format any numeric value themselves.
     */
    @FormUrlEncoded
    @POST("tv/control")
    Call<TvControlResponse> control(@Field("cmd") String cmd, @Field("value") String value);
}
