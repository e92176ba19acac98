/*
 * Gson model of an update gift: a day count, a state string with LOGIN and CLAIMABLE constants,
 * and an until value kept as text.
 */
package com.zenledor.android.network.model.update;

import com.google.gson.annotations.SerializedName;

/**
 * DTO for the update gift information.
 */
public class UpdateGiftDto {

    public static final String LOGIN = "login";
    public static final String CLAIMABLE = "claimable";

    @SerializedName("days")
    public int days;
    
    @SerializedName("state")
    public String state;
    
    @SerializedName("until")
    public String until;
}
