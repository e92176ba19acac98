/*
 * Maps one video entry of the home content from JSON through Gson, keeping every value, including
 * ratings, counts and flags, as a String. Most fields are returned as stored, while genre,
 * is_subbed and play_status have getters that turn a null into a fixed fallback, so code reading
 * them never gets null. Setters exist for most fields but not for bestQuality, genre, isSubbed or
 * playStatus.
 */
package com.zenledor.android.models.home_content;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Video {

    @Expose
    @SerializedName("best_quality")
    private String bestQuality;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("imdb_rating")
    private String imdbrating;
    @Expose
    @SerializedName("is_paid")
    private String isPaid;
    @Expose
    @SerializedName("is_tvseries")
    private String isTvseries;
    @Expose
    @SerializedName("poster_url")
    private String posterUrl;
    @Expose
    @SerializedName("release")
    private String release;
    @Expose
    @SerializedName("runtime")
    private String runtime;
    @Expose
    @SerializedName("slug")
    private String slug;
    @Expose
    @SerializedName("thumbnail_url")
    private String thumbnailUrl;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("video_quality")
    private String videoQuality;
    @Expose
    @SerializedName("videos_id")
    private String videosId;
    /**
     * Starts as "0" when the key is missing, because Gson runs the no-argument constructor and its
     * initializers first; an explicit JSON null still overwrites it with null, and gettotal_view
     * passes that on unchanged.
     */
    @Expose
    @SerializedName("total_view")
    private String total_view = "0";
    @SerializedName("is_subbed")
    private String isSubbed = "0";
    @SerializedName("genre")
    private String genre = "";
    @SerializedName("play_status")
    private String playStatus = "";
    @Expose
    @SerializedName("isPersian")
    private String isPersian;

    public String getBestQuality() {
        return bestQuality;
    }

    public String getDescription() {
        return description;
    }

    public String getGenre() {
        // An explicit null from JSON becomes "", so callers can compare or concatenate without a
        // null check.
        return genre == null ? "" : genre;
    }

    public String getIsPaid() {
        return isPaid;
    }

    public String getIsSubbed() {
        // Falls back to "0" for null, matching the initializer, e.g. {"is_subbed": null} reads as
        // "0".
        return isSubbed == null ? "0" : isSubbed;
    }

    public String getIsTvseries() {
        return isTvseries;
    }

    public String getPlayStatus() {
        // Same null-to-empty rule as getGenre.
        return playStatus == null ? "" : playStatus;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public String getRelease() {
        return release;
    }

    public String getRuntime() {
        return runtime;
    }

    public String getSlug() {
        return slug;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoQuality() {
        return videoQuality;
    }

    public String getVideosId() {
        return videosId;
    }

    public String getimdbrating() {
        return imdbrating;
    }

    public String getisPersian() {
        return isPersian;
    }

    public String gettotal_view() {
        return total_view;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIsPaid(String isPaid) {
        this.isPaid = isPaid;
    }

    public void setIsTvseries(String isTvseries) {
        this.isTvseries = isTvseries;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideoQuality(String videoQuality) {
        this.videoQuality = videoQuality;
    }

    public void setVideosId(String videosId) {
        this.videosId = videosId;
    }

    public void setimdbrating(String imdbrating) {
        this.imdbrating = imdbrating;
    }

    public void setisPersian(String isPersian) {
        this.isPersian = isPersian;
    }

    public void settotal_view(String total_view) {
        this.total_view = total_view;
    }

}
