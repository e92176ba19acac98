/*
 * Retrofit interface for the links endpoint; all three methods call the same path with type and
 * id, differing only in whether an episode id or a season id is added as a query parameter.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.models.links.LinksResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface LinksApi {

    @GET("links")
    Call<LinksResponse> movie(@Query("type") String type, @Query("id") String id);

    @GET("links")
    Call<LinksResponse> episode(@Query("type") String type, @Query("id") String id,
                                @Query("episode_id") long episodeId);

    @GET("links")
    Call<LinksResponse> season(@Query("type") String type, @Query("id") String id,
                               @Query("season_id") long seasonId);
}
