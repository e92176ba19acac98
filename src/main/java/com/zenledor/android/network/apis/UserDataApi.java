/*
 * Declares one GET that returns the User model; the call passes no parameters.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.User;

import retrofit2.http.GET;

public interface UserDataApi {

    @GET("user_details_by_user_id")
    Call<User> getUserData();

}
