/*
 * Retrofit interface for the affiliate endpoints: a summary read, a join post that returns the
 * same summary type, and commission listings fetched page by page.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.affiliate.AffiliateResponse;
import com.zenledor.android.network.model.affiliate.CommissionPage;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AffiliateApi {

    @GET("affiliate")
    Call<AffiliateResponse> summary();

    @POST("affiliate/join")
    Call<AffiliateResponse> join();

    @GET("affiliate/commissions")
    Call<CommissionPage> commissions(@Query("page") int page);
}
