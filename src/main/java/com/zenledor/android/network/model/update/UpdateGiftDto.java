package com.zenledor.android.network.model.update;

import r6.c_2;

/**
 * DTO for the update gift information.
 */
public class UpdateGiftDto {

    /**
     * Known values of state. until is kept as an unparsed string.
     */
    public static final String LOGIN = "login";
    public static final String CLAIMABLE = "claimable";

    @c_2("days")
    public int days;
    
    @c_2("state")
    public String state;
    
    @c_2("until")
    public String until;
}
