/*
 * Gson maps the four envelope keys onto public fields. data stays an untyped JsonElement for the
 * caller to read.
 */
package com.zenledor.android.models;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * Common API envelope {status, message, reason, data}; response models extend it.
 */
public class ReasonedResponse {

    @SerializedName("status")
    public String status;

    @SerializedName("message")
    public String message;

    @SerializedName("reason")
    public String reason;

    @SerializedName("data")
    public JsonElement data;

    /**
     * True when the server flags the request as failed inside a successful HTTP response.
     */
    public boolean isError() {
        // The constant comes first, so a null status gives false; "ERROR" also matches.
        return "error".equalsIgnoreCase(status);
    }

    /**
     * The server's reason code, or null when absent.
     */
    public String reason() {
        return reason;
    }
}
