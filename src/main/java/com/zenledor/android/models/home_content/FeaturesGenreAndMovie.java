/*
 * Holds one genre entry of the home content data as Gson maps it from JSON, with its name, slug,
 * description, links and the list of Video objects filed under it. Each field is filled from its
 * @SerializedName key and read back through a plain getter, and the setters only overwrite the
 * stored value.
 */
package com.zenledor.android.models.home_content;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FeaturesGenreAndMovie {

    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("genre_id")
    private String genreId;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("slug")
    private String slug;
    @Expose
    @SerializedName("url")
    private String url;
    /**
     * Stays null, not empty, when the JSON has no videos key, so callers of getVideos must check
     * for null before iterating.
     */
    @Expose
    @SerializedName("videos")
    private List<Video> videos = null;
    @Expose
    @SerializedName("image_url")
    private String image_url;

    public String getDescription() {
        return description;
    }

    public String getGenreId() {
        return genreId;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public String getUrl() {
        return url;
    }

    public List<Video> getVideos() {
        return videos;
    }

    public String getimage_url() {
        return image_url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGenreId(String genreId) {
        this.genreId = genreId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVideos(List<Video> videos) {
        this.videos = videos;
    }

    public void setimage_url(String image_url) {
        this.image_url = image_url;
    }

}
