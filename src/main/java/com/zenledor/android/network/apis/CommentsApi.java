/*
 * Retrofit service for comments. Each method returns a Call, which does nothing until the caller
 * executes or enqueues it. The two reads send their arguments as URL query parameters, while add
 * sends form fields.
 */
package com.zenledor.android.network.apis;

import com.zenledor.android.models.GetCommentsModel;
import com.zenledor.android.models.ReasonedResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * add answers with ReasonedResponse, so callers can check isError for a rejection that arrives
 * inside an HTTP success.
 */
public interface CommentsApi {

    /** Top-level comments of a title, newest first, 20 a page. */
    @GET("comments")
    Call<List<GetCommentsModel>> comments(@Query("id") String id, @Query("page") int page);

    /** All replies to one comment. */
    @GET("comments/replies")
    Call<List<GetCommentsModel>> replies(@Query("parent") String parentKey);

    /** Posts a comment on a title, or a reply when parent is a comment id ("0" for none). */
    @FormUrlEncoded
    @POST("comments/add")
    Call<ReasonedResponse> add(@Field("id") String id, @Field("comment") String comment,
                               @Field("parent") String parent, @Field("spoil") String spoil);
}
