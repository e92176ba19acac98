/*
 * Analytics settings; each field is boxed, so it is null when its key is absent.
 */
package com.zenledor.android.network.model.config;

import com.google.gson.annotations.SerializedName;

public class AnalyticsConfigDto {
    @SerializedName("enabled") public Boolean enabled;
    @SerializedName("light") public Boolean light;
    @SerializedName("sample_rate") public Integer sampleRate;
}
