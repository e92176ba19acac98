/*
 * Retrofit interface that fetches the user's reports as a JSON list.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.models.GetReportsModel;

import retrofit2.http.GET;

import java.util.List;

public interface ReportsApi {

    @GET("all_user_report")
    Call<List<GetReportsModel>> gettuserreport();

}
