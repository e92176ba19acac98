package com.zenledor.android.network.model.update;

import com.zenledor.android.models.ReasonedResponse;

import r6.c_2;

public class UpdateGiftResponse extends ReasonedResponse {

    /**
     * Code string for a gift that cannot be given. Compare it with equals.
     */
    public static final String GIFT_UNAVAILABLE = "gift_unavailable";

    @c_2("days")
    public int days;
    
    @c_2("plan_expire_at")
    public String planExpireAt;
}
