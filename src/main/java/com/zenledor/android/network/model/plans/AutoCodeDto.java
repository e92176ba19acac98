package com.zenledor.android.network.model.plans;

import com.google.gson.annotations.SerializedName;

/**
 * An automatic discount code with its percent and inviter.
 */
public class AutoCodeDto {
    @SerializedName("code") public String code;
    @SerializedName("percent") public int percent;
    /**
     * Defaults to "" so an unset inviter is never null.
     */
    @SerializedName("inviter") public String inviter = "";
}
