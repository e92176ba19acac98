package com.zenledor.android.network.apis;

import b8.Call;

import com.zenledor.android.network.model.web.WebLinkResponse;

import d8.Field;
import d8.FormUrlEncoded;
import d8.POST;

/**
 * The target goes out as the form field "to".
 */
public interface WebLinkApi {

    @FormUrlEncoded
    @POST("web/login_link")
    Call<WebLinkResponse> loginLink(@Field("to") String to);
}
