package com.zenledor.android.network.model.devices;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

/**
 * revoked stays 0 unless set.
 */
public class RevokeOthersResponse extends ReasonedResponse {
    /** Number of sessions revoked, e.g. {@code {"revoked": 4}}. */
    @SerializedName("revoked") public int revoked;
}
