package com.zenledor.android.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the account actions (set password, update profile, deactivate); data is the text to
 * show the user.
 */
public class ResponseStatus {

    @Expose
    @SerializedName("data")
    private String data;

    public String getData() {
        return data;
    }
}
