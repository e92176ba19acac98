package com.zenledor.android.network.model.tv;

import r6.c_2;

/**
 * Represents a track in the TV media.
 */
public class TvTrack {

    /**
     * Both fields stay null when the track omits them.
     */
    @c_2("id")
    public String id;
    
    @c_2("label")
    public String label;
}
