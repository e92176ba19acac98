package com.zenledor.android.network.model.web;

import com.zenledor.android.models.ReasonedResponse;

import r6.c_2;

/**
 * Response carrying a single URL.
 */
public class WebLinkResponse extends ReasonedResponse {

    /**
     * url may be null when the server sends no link.
     */
    @c_2("url")
    public String url;
}
