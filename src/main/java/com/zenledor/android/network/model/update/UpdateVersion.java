package com.zenledor.android.network.model.update;

import java.util.Collections;
import java.util.List;

import r6.c_2;

/**
 * Represents an update version.
 */
public class UpdateVersion {

    @c_2("code")
    public int code;
    
    @c_2("name")
    public String name;
    
    @c_2("url")
    public String url;
    
    @c_2("size")
    public long size;
    
    @c_2("sha256")
    public String sha256;
    
    @c_2("external_url")
    public String externalUrl;
    
    /**
     * Package-private so that readers go through getNotes, which never returns null.
     */
    @c_2("notes")
    List<String> notes;
    
    @c_2("released_at")
    public String releasedAt;
    
    @c_2("gift")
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
