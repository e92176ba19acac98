/*
 * Gson model of a pairing-code reply holding the code, its QR link and expires_in, which reads as
 * 0 when absent.
 */
package com.zenledor.android.network.model.tv;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class PairCodeResponse extends ReasonedResponse {

    @SerializedName("code")
    public String code;

    @SerializedName("qr_url")
    public String qrUrl;

    @SerializedName("expires_in")
    public int expiresIn;
}
