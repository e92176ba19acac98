/*
 * Holds a rating reply: status, message, and the user rates, likes and dislikes counts as Gson
 * reads them.
 */
package com.zenledor.android.network.model;

import java.io.Serializable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The class is Serializable with no serialVersionUID, so the computed one changes whenever its
 * fields change.
 */
public class RatingModel implements Serializable {

    /**
     * status is kept as raw text, and unlike FavoriteModel this class has no helper that tests it.
     */
    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("message")
    private String message;

    /**
     * The three counts are strings, so a number must be parsed before use, and a missing key
     * leaves its count null.
     */
    @Expose
    @SerializedName("user_rates_count")
    private String user_rates_count;

    @Expose
    @SerializedName("user_likes_count")
    private String user_likes_count;

    @Expose
    @SerializedName("user_dislikes_count")
    private String user_dislikes_count;

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public String getuser_dislikes_count() {
        return user_dislikes_count;
    }

    public String getuser_likes_count() {
        return user_likes_count;
    }

    public String getuser_rates_count() {
        return user_rates_count;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setuser_dislikes_count(String user_dislikes_count) {
        this.user_dislikes_count = user_dislikes_count;
    }

    public void setuser_likes_count(String user_likes_count) {
        this.user_likes_count = user_likes_count;
    }

    public void setuser_rates_count(String user_rates_count) {
        this.user_rates_count = user_rates_count;
    }
}
