/*
 * Gson model of a handoff reply: whether an app is present and whether notifying is possible, plus
 * a QR link, a title and a notify label.
 */
package com.zenledor.android.network.model.tv;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class HandoffResponse extends ReasonedResponse {

    @SerializedName("has_app")
    public boolean hasApp;

    @SerializedName("can_notify")
    public boolean canNotify;

    @SerializedName("qr_url")
    public String qrUrl;

    @SerializedName("title")
    public String title;

    @SerializedName("notify_label")
    public String notifyLabel;
}
