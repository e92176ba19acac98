package com.zenledor.android.network.model.tv;

import com.zenledor.android.models.ReasonedResponse;

import r6.c_2;

/**
 * ageS and report are objects and may be null, while the booleans fall back to false.
 */
public class TvRemoteResponse extends ReasonedResponse {

    @c_2("paired")
    public boolean paired;

    @c_2("active")
    public boolean active;

    @c_2("enabled")
    public boolean enabled;

    @c_2("age_s")
    public Integer ageS;

    @c_2("report")
    public TvReport report;
}
