/*
 * Declares one form-encoded POST that sends a type string and a numeric link_id to tv/send.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.models.tv.TvSendResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface TvApi {

    @FormUrlEncoded
    @POST("tv/send")
    Call<TvSendResponse> send(@Field("type") String type, @Field("link_id") long linkId);
}
