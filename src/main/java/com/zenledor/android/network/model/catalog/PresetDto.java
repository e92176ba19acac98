package com.zenledor.android.network.model.catalog;

import r6.c_2;

public class PresetDto {
    @c_2("key")   private String key;
    @c_2("title") private String title;
    @c_2("icon")  private String icon;
    @c_2("type")  private String type;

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
     * A null type reads as "all", unlike the other getters here, which fall back to an empty
     * string.
     */
    public String getType() { return type == null ? "all" : type; }
}
