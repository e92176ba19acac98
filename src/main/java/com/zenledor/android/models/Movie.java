/*
 * Gson fills folderId from the JSON key folder_id, in addition to the fields Video maps.
 */
package com.zenledor.android.models;

import com.google.gson.annotations.SerializedName;

import com.zenledor.android.models.home_content.Video;

/**
 * One favorite in a favorites list page: the video card plus the folder it is filed in.
 */
public class Movie extends Video {

    /** Null when the favorite is in no folder. */
    @SerializedName("folder_id")
    private Integer folderId;

    /**
     * An Integer, so a missing folder stays null instead of reading as 0.
     */
    public Integer getFolderId() {
        return folderId;
    }
}
