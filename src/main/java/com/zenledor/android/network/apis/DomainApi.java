/*
 * Retrofit interface that lists domains as a raw body for the caller to parse, and reports a
 * domain by posting a serialized request body.
 */
package com.zenledor.android.network.apis;

import okhttp3.ResponseBody;

import retrofit2.Call;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.model.security.DomainReportBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface DomainApi {

    /** Raw response body; parsed by the caller. */
    @GET("domains/list")
    Call<ResponseBody> list();

    @POST("domains/report")
    Call<ReasonedResponse> report(@Body DomainReportBody body);
}
