/*
 * Gson model adding one url field to the inherited response; url stays null when absent.
 */
package com.zenledor.android.network.model.web;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

/**
 * Response carrying a single URL.
 */
public class WebLinkResponse extends ReasonedResponse {

    @SerializedName("url")
    public String url;
}
