/*
 * Describes one subtitle file with its link, format, quality and language, filled by Gson;
 * primitive fields read 0 or false when their keys are missing.
 */
package com.zenledor.android.models.links;

import com.google.gson.annotations.SerializedName;

public class SubtitleDto {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("url")
    public String url;
    @SerializedName("dubbed")
    public boolean dubbed;
    @SerializedName("quality")
    public String quality;
    @SerializedName("format")
    public String format;
    @SerializedName("language_name")
    public String languageName;
    @SerializedName("language_id")
    public long languageId;
}
