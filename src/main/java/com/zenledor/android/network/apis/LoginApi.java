/*
 * Retrofit interface that logs in by posting email, password and device name as form fields and
 * returns the login response.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.security.LoginResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface LoginApi {

    @FormUrlEncoded
    @POST("login_application")
    Call<LoginResponse> login(@Field("email") String email,
                              @Field("password") String password,
                              @Field("device_name") String deviceName);
}
