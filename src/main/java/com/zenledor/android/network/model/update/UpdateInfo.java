/*
 * Gson model of update details: a forced flag, minimum and installed integer codes, and the
 * current and latest versions as nested objects.
 */
package com.zenledor.android.network.model.update;

import com.google.gson.annotations.SerializedName;

/**
 * Information about an application update.
 */
public class UpdateInfo {

    @SerializedName("forced")
    public boolean forced;
    
    @SerializedName("min_code")
    public int minCode;
    
    @SerializedName("current")
    public UpdateVersion current;
    
    @SerializedName("installed")
    public int installed;
    
    @SerializedName("latest")
    public UpdateVersion latest;
}
