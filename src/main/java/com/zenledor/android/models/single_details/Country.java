/*
 * Gson reads the name key into the single field, and getName returns it unchanged.
 */
package com.zenledor.android.models.single_details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A production country of a title.
 */
public class Country {
    @Expose
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
