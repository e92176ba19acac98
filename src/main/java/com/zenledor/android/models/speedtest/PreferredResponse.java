/*
 * Gson model for the stored preferred speed-test servers, with where they came from, their age in
 * seconds, an ASN match flag and the list of server entries.
 */
package com.zenledor.android.models.speedtest;

import com.zenledor.android.models.ReasonedResponse;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class PreferredResponse extends ReasonedResponse {

    @SerializedName("source") public String source;
    @SerializedName("age_s") public long ageSeconds;
    @SerializedName("asn_match") public boolean asnMatch;
    @SerializedName("servers") public List<Server> servers;

    /**
     * One server entry: its id and its rate in Mbps.
     */
    public static class Server {
        @SerializedName("id") public long id;
        @SerializedName("mbps") public double mbps;
    }
}
