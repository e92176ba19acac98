/*
 * Gson model for a speed-test link reply: a URL and slug plus remaining-link and attempt counters
 * and renewable and done flags, added to the base reasoned response fields.
 */
package com.zenledor.android.models.speedtest;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class LinkResponse extends ReasonedResponse {

    @SerializedName("url") public String url;
    @SerializedName("slug") public String slug;
    @SerializedName("renewable") public boolean renewable;
    @SerializedName("links_left") public int linksLeft;
    @SerializedName("attempt") public int attempt;
    @SerializedName("done") public boolean done;
}
