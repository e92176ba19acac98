package com.zenledor.android.network.model.tv;

import com.zenledor.android.models.ReasonedResponse;

import r6.c_2;

/**
 * A missing expires_in leaves expiresIn at 0.
 */
public class PairCodeResponse extends ReasonedResponse {

    @c_2("code")
    public String code;

    @c_2("qr_url")
    public String qrUrl;

    @c_2("expires_in")
    public int expiresIn;
}
