/*
 * Retrofit interface that requests a password reset by posting the account email as a form field.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.PasswordReset;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface PassResetApi {

    @FormUrlEncoded
    @POST("password_reset")
    Call<PasswordReset> resetPassword(@Field("email") String email);
}
