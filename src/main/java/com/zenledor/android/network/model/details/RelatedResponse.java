package com.zenledor.android.network.model.details;

import com.zenledor.android.models.GetCommentsModel;
import com.zenledor.android.models.home_content.Video;

import java.util.List;

import r6.c_2;

/**
 * Every list here has no initializer and stays null unless set, so check for null before
 * iterating.
 */
@SuppressWarnings("unused")
public class RelatedResponse {
    @c_2("gallery")         public List<String> gallery;
    @c_2("similars")        public List<Video> similars;
    @c_2("recommendations") public List<Video> recommendations;
    @c_2("comments_preview") public CommentsPreview commentsPreview;

    public static class CommentsPreview {
        /**
         * count is its own field; nothing here ties it to items.size().
         */
        @c_2("count") public int count;
        @c_2("items") public List<GetCommentsModel> items;
    }
}
