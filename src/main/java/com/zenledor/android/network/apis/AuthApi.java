/*
 * Retrofit interface for two session calls: posting a ticket and device id to the limit-replace
 * endpoint, which returns a login response, and logging out.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.model.security.LoginResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface AuthApi {

    @FormUrlEncoded
    @POST("auth/limit/replace")
    Call<LoginResponse> replace(@Field("ticket") String ticket,
                                @Field("device_id") String deviceId);

    /**
     * The token to end goes in the X-Session-Token header, so the caller passes it explicitly
     * instead of relying on a body field.
     */
    @POST("auth/logout")
    Call<ReasonedResponse> logout(@Header("X-Session-Token") String sessionToken);
}
