/*
 * Gson model of the password_reset reply; the two exposed fields are filled from "status" and
 * "message" and only read back, and either stays null when its key is missing.
 */
package com.zenledor.android.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of password_reset: status "success" when the reset mail was sent, and a message.
 */
public class PasswordReset {

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("message")
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
