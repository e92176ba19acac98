/*
 * Retrofit interface that reads the current session state.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.security.SessionState;

import retrofit2.http.GET;

public interface SessionApi {

    @GET("session/state")
    Call<SessionState> state();
}
