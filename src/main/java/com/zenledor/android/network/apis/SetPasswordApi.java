/*
 * Retrofit interface that changes the password by posting the new and the current password as form
 * fields.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.ResponseStatus;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface SetPasswordApi {
    @FormUrlEncoded
    @POST("set_password_application")
    Call<ResponseStatus> setPassword(@Field("password") String password, @Field("current_password") String currentPassword);
}
