/*
 * Names the country of one server, as two strings mapped by Gson.
 */
package com.zenledor.android.models.links;

import com.google.gson.annotations.SerializedName;

public class ServerDto {
    @SerializedName("country_name")
    public String countryName;
    @SerializedName("country")
    public String country;
}
