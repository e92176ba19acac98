/*
 * Holds a reply with a status text, an added flag, a message and an optional folder id, with
 * isSuccess testing the status.
 */
package com.zenledor.android.network.model;

import java.io.Serializable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FavoriteModel implements Serializable {

    @Expose
    @SerializedName("status")
    private String status;

    /**
     * The field is a primitive, so a reply without added reads as false.
     */
    @Expose
    @SerializedName("added")
    private boolean added;

    @Expose
    @SerializedName("message")
    private String message;

    /**
     * The field is boxed, so it stays null when the reply has no folder_id.
     */
    @Expose
    @SerializedName("folder_id")
    private Integer folderId;

    public Integer getFolderId() {
        return folderId;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public boolean isAdded() {
        return added;
    }

    /**
     * The test ignores case, so "Success" passes, and a null status returns false instead of
     * throwing.
     */
    public boolean isSuccess() {
        return "success".equalsIgnoreCase(status);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
