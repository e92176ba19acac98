package com.zenledor.android.network.model.tv;

import com.zenledor.android.models.ReasonedResponse;

import r6.c_2;

/**
 * Missing booleans stay false, so a response without these fields reads as no app and no notify
 * option.
 */
public class HandoffResponse extends ReasonedResponse {

    @c_2("has_app")
    public boolean hasApp;

    @c_2("can_notify")
    public boolean canNotify;

    @c_2("qr_url")
    public String qrUrl;

    @c_2("title")
    public String title;

    @c_2("notify_label")
    public String notifyLabel;
}
