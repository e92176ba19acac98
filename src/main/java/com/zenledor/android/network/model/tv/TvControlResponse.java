/*
 * Gson model of a TV control reply carrying a sequence number, with string constants for three
 * named outcomes; seq reads as 0 when absent.
 */
package com.zenledor.android.network.model.tv;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class TvControlResponse extends ReasonedResponse {

    public static final String NOT_PAIRED = "not_paired";
    public static final String TV_OFFLINE = "tv_offline";
    public static final String BAD_VALUE = "bad_value";

    @SerializedName("seq")
    public long seq;
}
