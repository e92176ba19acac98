package com.zenledor.android.network.model.tv;

import com.zenledor.android.models.ReasonedResponse;

import r6.c_2;

public class TvControlResponse extends ReasonedResponse {

    /**
     * Known code strings for this response. Compare them with equals.
     */
    public static final String NOT_PAIRED = "not_paired";
    public static final String TV_OFFLINE = "tv_offline";
    public static final String BAD_VALUE = "bad_value";

    @c_2("seq")
    public long seq;
}
