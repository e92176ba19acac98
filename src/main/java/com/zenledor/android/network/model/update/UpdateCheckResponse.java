/*
 * Gson wrapper whose update field holds the update details; it is null when the JSON has no update
 * object.
 */
package com.zenledor.android.network.model.update;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class UpdateCheckResponse extends ReasonedResponse {

    @SerializedName("update")
    public UpdateInfo update;
}
