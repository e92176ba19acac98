/*
 * Retrofit interface that signs up with username, mobile, password, device name and ref code as
 * form fields, returning the same response type as login.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.security.LoginResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface SignUpApi {
    @FormUrlEncoded
    @POST("signup_application")
    Call<LoginResponse> signUp(@Field("username") String username, @Field("mobile") String mobile, @Field("password") String password, @Field("device_name") String deviceName, @Field("ref_code") String refCode);
}
