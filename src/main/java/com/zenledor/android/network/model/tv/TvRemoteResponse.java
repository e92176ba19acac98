/*
 * Gson model of the remote's view of the TV: paired, active and enabled flags, an optional age and
 * the latest playback report.
 */
package com.zenledor.android.network.model.tv;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class TvRemoteResponse extends ReasonedResponse {

    @SerializedName("paired")
    public boolean paired;

    @SerializedName("active")
    public boolean active;

    @SerializedName("enabled")
    public boolean enabled;

    /**
     * Boxed, so an absent age_s stays null rather than 0.
     */
    @SerializedName("age_s")
    public Integer ageS;

    @SerializedName("report")
    public TvReport report;
}
