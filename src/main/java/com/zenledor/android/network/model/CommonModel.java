/*
 * Holds one video or series entry as Gson maps it from a reply: id, title, description, slug,
 * release, runtime, flags, quality, image URLs, rating and isPersian, all kept as strings. The
 * class is Serializable so instances can go through Java serialization, and toString gives a debug
 * string of most fields.
 */
package com.zenledor.android.network.model;

import java.io.Serializable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * No serialVersionUID is declared, so the JVM computes one from the class shape, and adding or
 * removing a field changes it for any previously serialized instance.
 */
public class CommonModel implements Serializable {

    /**
     * videos_id is a string id, and like every field here it has no default, so a missing key
     * leaves it null.
     */
    @Expose
    @SerializedName("videos_id")
    private String videosId;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("slug")
    private String slug;

    @Expose
    @SerializedName("release")
    private String release;

    @Expose
    @SerializedName("runtime")
    private String runtime;

    /**
     * is_paid arrives as a string, not a boolean, and a missing key leaves it null, as it does for
     * is_tvseries.
     */
    @Expose
    @SerializedName("is_paid")
    private String isPaid;

    @Expose
    @SerializedName("is_tvseries")
    private String isTvseries;

    @Expose
    @SerializedName("video_quality")
    private String videoQuality;

    /**
     * thumbnail_url and poster_url are separate image URLs, each null when its key is absent.
     */
    @Expose
    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @Expose
    @SerializedName("poster_url")
    private String posterUrl;

    /**
     * The JSON key is imdb_rating, while the field and its accessors use imdb.
     */
    @Expose
    @SerializedName("imdb_rating")
    private String imdb;

    /**
     * Unlike the other keys, this one is camel case, isPersian, and Gson matches it exactly.
     */
    @Expose
    @SerializedName("isPersian")
    private String isPersian;

    public String getDescription() {
        return description;
    }

    public String getIsPaid() {
        return isPaid;
    }

    public String getIsTvseries() {
        return isTvseries;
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

    public String getimdb() {
        return imdb;
    }

    public String getisPersian() {
        return isPersian;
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

    public void setimdb(String imdb) {
        this.imdb = imdb;
    }

    public void setisPersian(String isPersian) {
        this.isPersian = isPersian;
    }

    @Override
    public String toString() {
        // Prints ten fields and leaves out isPaid, imdb and isPersian; a null field prints as the
        // text null inside quotes.
        return "CommonModel{" +
                "videosId='" + videosId + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", slug='" + slug + '\'' +
                ", release='" + release + '\'' +
                ", runtime='" + runtime + '\'' +
                ", isTvseries='" + isTvseries + '\'' +
                ", videoQuality='" + videoQuality + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", posterUrl='" + posterUrl + '\'' +
                '}';
    }
}
