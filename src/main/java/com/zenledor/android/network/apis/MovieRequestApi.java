/*
 * Retrofit interface that posts a content request with name, email, title and message as form
 * fields; the reply comes back as an unparsed body.
 */
package com.zenledor.android.network.apis;

import okhttp3.ResponseBody;

import retrofit2.Call;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface MovieRequestApi {

    @FormUrlEncoded
    @POST("request")
    Call<ResponseBody> submitRequest(
            @Field("name") String name,
            @Field("email") String email,
            @Field("movie_name") String movieName,
            @Field("message") String message
    );
}
