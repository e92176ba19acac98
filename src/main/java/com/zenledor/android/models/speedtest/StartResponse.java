/*
 * Gson model for the reply that starts a speed test, carrying the run token and the remaining link
 * and run counts.
 */
package com.zenledor.android.models.speedtest;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class StartResponse extends ReasonedResponse {

    @SerializedName("token") public String token;
    @SerializedName("links_left") public int linksLeft;
    @SerializedName("runs_left") public int runsLeft;
}
