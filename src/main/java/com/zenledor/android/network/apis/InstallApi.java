/*
 * Retrofit interface that registers the install by posting a request object as the serialized body
 * and reading back a register response.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.security.InstallRegisterRequest;
import com.zenledor.android.network.model.security.InstallRegisterResponse;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface InstallApi {

    @POST("install/register")
    Call<InstallRegisterResponse> register(@Body InstallRegisterRequest body);
}
