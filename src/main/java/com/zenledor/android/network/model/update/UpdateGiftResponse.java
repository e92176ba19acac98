/*
 * Gson model of a gift claim reply: granted days and plan_expire_at kept as a string, plus a
 * GIFT_UNAVAILABLE constant.
 */
package com.zenledor.android.network.model.update;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class UpdateGiftResponse extends ReasonedResponse {

    public static final String GIFT_UNAVAILABLE = "gift_unavailable";

    @SerializedName("days")
    public int days;
    
    @SerializedName("plan_expire_at")
    public String planExpireAt;
}
