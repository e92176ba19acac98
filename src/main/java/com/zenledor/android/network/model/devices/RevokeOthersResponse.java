package com.zenledor.android.network.model.devices;

import com.zenledor.android.models.ReasonedResponse;

import r6.c_2;

/**
 * revoked stays 0 unless set.
 */
public class RevokeOthersResponse extends ReasonedResponse {
    /** Number of sessions revoked, e.g. {@code {"revoked": 4}}. */
    @c_2("revoked") public int revoked;
}
