/*
 * Declares the Retrofit calls for the support chat: reading status, paging the message thread,
 * sending a message with an optional file, and marking messages seen up to an id.
 */
package com.zenledor.android.network.apis;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

import com.zenledor.android.network.model.support.SupportPage;
import com.zenledor.android.network.model.support.SupportSendResponse;
import com.zenledor.android.network.model.support.SupportStatus;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface SupportApi {

    @GET("support/status")
    Call<SupportStatus> status();

    /**
     * A null beforeId drops before_id from the query, because Retrofit omits null query values.
     */
    @GET("support/thread")
    Call<SupportPage> thread(@Query("before_id") Long beforeId, @Query("limit") int limit);

    /**
     * A null file part is left out of the multipart body, so a text-only message still sends.
     */
    @Multipart
    @POST("support/send")
    Call<SupportSendResponse> send(@Part("message") RequestBody message,
                                   @Part MultipartBody.Part file);

    @FormUrlEncoded
    @POST("support/seen")
    Call<SupportStatus> seen(@Field("last_id") long lastId);
}
