package com.zenledor.android.network.model.catalog;

import r6.c_2;

public class GenreCard {
    @c_2("id")        private int id;
    @c_2("slug")      private String slug;
    @c_2("name")      private String name;
    @c_2("image_url") private String imageUrl;
    @c_2("count")     private int count;
    @c_2("media_id")  private long mediaId;

    public int getId() { return id; }
    /**
     * slug and name read as empty when null, but getImageUrl can still return null.
     */
    public String getSlug() { return slug == null ? "" : slug; }
    public String getName() { return name == null ? "" : name; }
    public String getImageUrl() { return imageUrl; }
    public int getCount() { return count; }
    public long getMediaId() { return mediaId; }
}
