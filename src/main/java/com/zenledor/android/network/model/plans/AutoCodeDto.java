package com.zenledor.android.network.model.plans;

import r6.c_2;

/**
 * An automatic discount code with its percent and inviter.
 */
public class AutoCodeDto {
    @c_2("code") public String code;
    @c_2("percent") public int percent;
    /**
     * Defaults to "" so an unset inviter is never null.
     */
    @c_2("inviter") public String inviter = "";
}
