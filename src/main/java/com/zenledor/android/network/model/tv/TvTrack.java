package com.zenledor.android.network.model.tv;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a track in the TV media.
 */
public class TvTrack {

    /**
     * Both fields stay null when the track omits them.
     */
    @SerializedName("id")
    public String id;
    
    @SerializedName("label")
    public String label;
}
