/*
 * Gson target for the material shown beside a title's details: gallery strings, similar and
 * recommended videos, and a comments preview whose count is carried separately from its items
 * list. Any list that is absent is null, not empty.
 */
package com.zenledor.android.network.model.details;

import com.zenledor.android.models.GetCommentsModel;
import com.zenledor.android.models.home_content.Video;

import java.util.List;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class RelatedResponse {
    @SerializedName("gallery")         public List<String> gallery;
    @SerializedName("similars")        public List<Video> similars;
    @SerializedName("recommendations") public List<Video> recommendations;
    @SerializedName("comments_preview") public CommentsPreview commentsPreview;

    public static class CommentsPreview {
        @SerializedName("count") public int count;
        @SerializedName("items") public List<GetCommentsModel> items;
    }
}
