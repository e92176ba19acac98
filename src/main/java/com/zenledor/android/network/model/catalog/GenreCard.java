/*
 * A card used for genres, countries, languages and qualities. Slug and name fall back to the empty
 * string, while imageUrl may be null.
 */
package com.zenledor.android.network.model.catalog;

import com.google.gson.annotations.SerializedName;

public class GenreCard {
    /**
     * Defaults to 0 when absent, so in genresFor several cards without an id collapse into one.
     */
    @SerializedName("id")        private int id;
    @SerializedName("slug")      private String slug;
    @SerializedName("name")      private String name;
    @SerializedName("image_url") private String imageUrl;
    @SerializedName("count")     private int count;
    @SerializedName("media_id")  private long mediaId;

    public int getId() { return id; }
    public String getSlug() { return slug == null ? "" : slug; }
    public String getName() { return name == null ? "" : name; }
    public String getImageUrl() { return imageUrl; }
    public int getCount() { return count; }
    public long getMediaId() { return mediaId; }
}
