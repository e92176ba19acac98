/*
 * Retrofit interface that posts a problem report for a title, with type, id, separate video, audio
 * and subtitle fields plus a message; the reply is a raw body.
 */
package com.zenledor.android.network.apis;

import okhttp3.ResponseBody;

import retrofit2.Call;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ReportApi {

    @FormUrlEncoded
    @POST("report_user")
    Call<ResponseBody> submitReport(
            @Field("type") String type,
            @Field("id") String id,
            @Field("video") String video,
            @Field("audio") String audio,
            @Field("subtitle") String subtitle,
            @Field("message") String message
    );

}
