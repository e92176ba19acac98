package com.zenledor.android.network.apis;

import b8.Call;

import com.zenledor.android.models.tv.TvSendResponse;

import d8.Field;
import d8.FormUrlEncoded;
import d8.POST;

/**
 * Both values go out as form fields, and linkId is a primitive long, so it is always present.
 */
public interface TvApi {

    @FormUrlEncoded
    @POST("tv/send")
    Call<TvSendResponse> send(@Field("type") String type, @Field("link_id") long linkId);
}
