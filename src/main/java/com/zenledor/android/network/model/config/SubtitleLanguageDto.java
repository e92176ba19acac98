/*
 * A subtitle language's display name and numeric id, read by Gson.
 */
package com.zenledor.android.network.model.config;

import com.google.gson.annotations.SerializedName;

public class SubtitleLanguageDto {
    @SerializedName("name") public String name;
    @SerializedName("id") public long id;
}
