/*
 * Retrofit interface for pairing: requesting a pair code and reading the pairing status, both
 * without parameters.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.tv.PairCodeResponse;
import com.zenledor.android.network.model.tv.PairStatusResponse;

import retrofit2.http.GET;
import retrofit2.http.POST;

public interface PairApi {

    @POST("pair/code")
    Call<PairCodeResponse> code();

    @GET("pair/status")
    Call<PairStatusResponse> status();
}
