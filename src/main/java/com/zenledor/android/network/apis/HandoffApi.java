/*
 * Retrofit interface for TV handoff: a notify post and a handoff read, both carrying a purpose and
 * an m value.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.model.tv.HandoffResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface HandoffApi {

    /**
     * Here m is a form field, so Retrofit URL-encodes it; the handoff GET below sends m exactly as
     * given, so it must arrive already encoded there.
     */
    @FormUrlEncoded
    @POST("tv/notify")
    Call<ReasonedResponse> notify(@Field("purpose") String purpose,
                                  @Field("m") String m);

    /** {@code m} is sent as given, without further URL encoding. */
    @GET("tv/handoff")
    Call<HandoffResponse> handoff(@Query("purpose") String purpose,
                                  @Query(value = "m", encoded = true) String m);
}
