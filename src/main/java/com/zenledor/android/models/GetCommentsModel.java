/*
 * Gson maps a comment's JSON object onto private String fields through the SerializedName keys;
 * every value, ids and flags included, stays a String. Expose marks the fields for a Gson that is
 * set to exclude unexposed fields. The getters return the parsed values unchanged, and since there
 * are no setters, an instance cannot be changed after parsing.
 */
package com.zenledor.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One comment or reply on a title; flags are "1" or "0".
 */
public class GetCommentsModel {
    @Expose
    @SerializedName("comments_id")
    private String commentsId;
    @Expose
    @SerializedName("reply_id")
    private String replyId;
    @Expose
    @SerializedName("user_name")
    private String userName;
    @Expose
    @SerializedName("comments")
    private String comments;
    @Expose
    @SerializedName("comment_at")
    private String comment_at;
    @Expose
    @SerializedName("spoil")
    private String spoil;
    @Expose
    @SerializedName("is_admin")
    private String is_admin;
    @Expose
    @SerializedName("is_subscriber")
    private String is_subscriber;
    @Expose
    @SerializedName("is_liked")
    private String is_liked;

    public String getCommentsId() {
        return commentsId;
    }

    public String getReplyId() {
        return replyId;
    }

    public String getUserName() {
        return userName;
    }

    public String getComments() {
        return comments;
    }

    /**
     * Returns the raw comment_at string exactly as it was parsed; no date parsing happens here.
     */
    public String getcomment_at() {
        return comment_at;
    }

    public String getspoil() {
        return spoil;
    }

    public String getis_admin() {
        return is_admin;
    }

    public String getis_subscriber() {
        return is_subscriber;
    }

    public String getis_liked() {
        return is_liked;
    }
}
