package com.zenledor.android.network.model.update;

import r6.c_2;

/**
 * Information about an application update.
 */
public class UpdateInfo {

    /**
     * Version codes are plain ints, so missing ones read as 0. current and latest may be null.
     */
    @c_2("forced")
    public boolean forced;
    
    @c_2("min_code")
    public int minCode;
    
    @c_2("current")
    public UpdateVersion current;
    
    @c_2("installed")
    public int installed;
    
    @c_2("latest")
    public UpdateVersion latest;
}
