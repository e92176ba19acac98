package com.zenledor.android.network.apis;

import L7.MultipartBody;
import L7.RequestBody;

import b8.Call;

import com.zenledor.android.network.model.support.SupportPage;
import com.zenledor.android.network.model.support.SupportSendResponse;
import com.zenledor.android.network.model.support.SupportStatus;

import d8.Field;
import d8.FormUrlEncoded;
import d8.GET;
import d8.Multipart;
import d8.POST;
import d8.Part;
import d8.Query;

public interface SupportApi {

    /**
     * Read-only status fetch; seen() returns the same SupportStatus type, so either reply can
     * refresh the same state.
     */
    @GET("support/status")
    Call<SupportStatus> status();

    /**
     * beforeId is a boxed Long so callers may pass null, while limit is a primitive int and always
     * has a value.
     */
    @GET("support/thread")
    Call<SupportPage> thread(@Query("before_id") Long beforeId, @Query("limit") int limit);

    /**
     * The file part has no name here, so the MultipartBody.Part passed in must carry its own part
     * headers.
     */
    @Multipart
    @POST("support/send")
    Call<SupportSendResponse> send(@Part("message") RequestBody message,
                                   @Part MultipartBody.Part file);

    @FormUrlEncoded
    @POST("support/seen")
    Call<SupportStatus> seen(@Field("last_id") long lastId);
}
