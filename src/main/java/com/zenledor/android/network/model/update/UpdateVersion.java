package com.zenledor.android.network.model.update;

import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Represents an update version.
 */
public class UpdateVersion {

    @SerializedName("code")
    public int code;
    
    @SerializedName("name")
    public String name;
    
    @SerializedName("url")
    public String url;
    
    @SerializedName("size")
    public long size;
    
    @SerializedName("sha256")
    public String sha256;
    
    @SerializedName("external_url")
    public String externalUrl;
    
    /**
     * Package-private so that readers go through getNotes, which never returns null.
     */
    @SerializedName("notes")
    List<String> notes;
    
    @SerializedName("released_at")
    public String releasedAt;
    
    @SerializedName("gift")
    public UpdateGiftDto gift;

    /**
     * @return The list of notes for this version, or an empty list when there are none.
     */
    public List<String> getNotes() {
        // A null list maps to a shared immutable empty list. Callers must not add to the result.
        return notes == null ? Collections.<String>emptyList() : notes;
    }

    /**
     * Sets {@link #notes}.
     */
    public void setNotes(List<String> notes) {
        // Passing null is allowed, because getNotes turns it back into an empty list.
        this.notes = notes;
    }
}
