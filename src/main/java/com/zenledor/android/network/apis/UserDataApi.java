package com.zenledor.android.network.apis;

import b8.Call;

import com.zenledor.android.network.model.User;

import d8.GET;

public interface UserDataApi {

    /**
     * Takes no arguments, so no user id is passed in this call.
     */
    @GET("user_details_by_user_id")
    Call<User> getUserData();

}
