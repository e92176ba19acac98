/*
 * Declares Retrofit calls that list continue-watching rows by limit and history by page, upload
 * progress or imported rows as a batch, and remove one entry or clear all.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.watch.WatchBatchBody;
import com.zenledor.android.network.model.watch.WatchListResponse;
import com.zenledor.android.network.model.watch.WatchStatusResponse;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

// "Continue watching" sync endpoints.
public interface WatchApi {

    @GET("watch/continue")
    Call<WatchListResponse> continueWatching(@Query("limit") int limit);

    @GET("watch/history")
    Call<WatchListResponse> history(@Query("page") int page);

    /**
     * The Retrofit converter writes the batch object as the request body, and importRows sends the
     * same type the same way.
     */
    @POST("watch/progress")
    Call<WatchStatusResponse> progress(@Body WatchBatchBody batch);

    @POST("watch/import")
    Call<WatchStatusResponse> importRows(@Body WatchBatchBody batch);

    /**
     * Both ids are sent as form strings, and a null one is left out of the body.
     */
    @FormUrlEncoded
    @POST("watch/remove")
    Call<WatchStatusResponse> remove(@Field("media_type") String mediaType, @Field("media_id") String mediaId);

    @POST("watch/clear")
    Call<WatchStatusResponse> clear();
}
