/*
 * A browsing preset with key, title, icon and content type. It is built from JSON or by hand
 * through the four-argument constructor.
 */
package com.zenledor.android.network.model.catalog;

import com.google.gson.annotations.SerializedName;

public class PresetDto {
    @SerializedName("key")   private String key;
    @SerializedName("title") private String title;
    @SerializedName("icon")  private String icon;
    @SerializedName("type")  private String type;

    public PresetDto() {
    }

    public PresetDto(String key, String title, String icon, String type) {
        this.key = key;
        this.title = title;
        this.icon = icon;
        this.type = type;
    }

    public String getKey() { return key == null ? "" : key; }
    public String getTitle() { return title == null ? "" : title; }
    public String getIcon() { return icon == null ? "" : icon; }
    /**
     * Unlike the other getters, a null type becomes "all". Passed to CatalogOptions.genresFor,
     * that value falls into the merged movie and series branch.
     */
    public String getType() { return type == null ? "all" : type; }
}
