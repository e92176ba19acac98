/*
 * Gson model for speed-test status: enablement and subscription flags, run and link counters, a
 * string map of broken entries, rate tiers and probe limits.
 */
package com.zenledor.android.models.speedtest;

import com.zenledor.android.models.ReasonedResponse;

import java.util.Collections;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class StatusResponse extends ReasonedResponse {

    @SerializedName("enabled") public boolean enabled;
    @SerializedName("subscribed") public boolean subscribed;
    @SerializedName("runs_left") public int runsLeft;
    @SerializedName("links_left") public int linksLeft;
    @SerializedName("runs_total") public int runsTotal;
    @SerializedName("broken") public Map<String, String> broken;
    @SerializedName("tiers") public Tiers tiers;
    @SerializedName("probe") public Probe probe;

    /**
     * Returns the broken map, or an immutable empty map when the JSON left it out, so callers can
     * iterate without a null check.
     */
    public Map<String, String> brokenOrEmpty() {
        return broken == null ? Collections.emptyMap() : broken;
    }

    /**
     * Two arrays read as given from JSON: thresholds in Mbps and color strings.
     */
    public static class Tiers {
        @SerializedName("mbps") public double[] mbps;
        @SerializedName("colors") public String[] colors;
    }

    /**
     * Probe limits: a size cap in MB, a time cap in seconds, and a header timeout.
     */
    public static class Probe {
        @SerializedName("max_mb") public int maxMb;
        @SerializedName("max_seconds") public int maxSeconds;
        @SerializedName("header_timeout") public int headerTimeout;
    }
}
