/*
 * Gson model for a send-to-TV reply: whether a TV is paired, plus a main and a backup TV URL.
 */
package com.zenledor.android.models.tv;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class TvSendResponse extends ReasonedResponse {

    @SerializedName("tv_paired") public boolean tvPaired;
    @SerializedName("tv_url") public String tvUrl;
    @SerializedName("tv_backup_url") public String tvBackupUrl;
}
