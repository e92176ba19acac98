/*
 * Retrofit interface for site downloads: fetching the pending list and acknowledging entries by
 * posting an ack body as JSON.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.model.downloads.AckBody;
import com.zenledor.android.network.model.downloads.SiteDownloadsResponse;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface SiteDownloadsApi {

    @GET("downloads/site")
    Call<SiteDownloadsResponse> pending();

    @POST("downloads/site/ack")
    Call<ReasonedResponse> ack(@Body AckBody body);
}
