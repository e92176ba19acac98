/*
 * Gson reads genre_id and name into String fields, so the id stays a string rather than a number.
 * Only getters are given.
 */
package com.zenledor.android.models.single_details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A genre of a title.
 */
public class Genre {
    @Expose
    @SerializedName("genre_id")
    private String genreId;
    @Expose
    @SerializedName("name")
    private String name;

    public String getGenreId() {
        return genreId;
    }

    public String getName() {
        return name;
    }
}
