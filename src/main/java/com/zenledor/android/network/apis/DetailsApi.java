/*
 * Retrofit interface for a title's detail data, keyed by type and id, and for its related titles,
 * keyed by id only.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.details.DetailsResponse;
import com.zenledor.android.network.model.details.RelatedResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface DetailsApi {

    @GET("single_details")
    Call<DetailsResponse> details(@Query("type") String type, @Query("id") String id);

    @GET("details/related")
    Call<RelatedResponse> related(@Query("id") String id);
}
