/*
 * Getters turn null into the empty string, so callers can compare keys and show titles without
 * null checks.
 */
package com.zenledor.android.network.model.catalog;

import com.google.gson.annotations.SerializedName;

/** {key,title} — used by CatalogOptions types / sorts / rated. */
public class KeyTitle {
    @SerializedName("key")   private String key;
    @SerializedName("title") private String title;

    /**
     * Gson and callers may build an empty instance, whose fields then read as empty strings.
     */
    public KeyTitle() {
    }

    public KeyTitle(String key, String title) {
        this.key = key;
        this.title = title;
    }

    public String getKey() { return key == null ? "" : key; }
    public String getTitle() { return title == null ? "" : title; }
}
