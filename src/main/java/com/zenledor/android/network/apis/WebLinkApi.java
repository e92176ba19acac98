/*
 * Declares a form POST that asks the server for a web login link and sends the target in the to
 * field.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.web.WebLinkResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface WebLinkApi {

    @FormUrlEncoded
    @POST("web/login_link")
    Call<WebLinkResponse> loginLink(@Field("to") String to);
}
