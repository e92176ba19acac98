/*
 * Retrofit interface that posts a password and a reason as form fields to deactivate the account,
 * returning a response status.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.ResponseStatus;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface DeactivateAccountApi {
    @FormUrlEncoded
    @POST("deactivate_account")
    Call<ResponseStatus> deactivateAccount(@Field("password") String password, @Field("reason") String reason);
}
