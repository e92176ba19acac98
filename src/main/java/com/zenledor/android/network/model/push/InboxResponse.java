/*
 * Carries one page of inbox items as raw JsonObjects, with a cursor and a boxed dlAt that stay
 * null when absent. items() returns an immutable empty list instead of null.
 */
package com.zenledor.android.network.model.push;

import com.zenledor.android.models.ReasonedResponse;

import java.util.Collections;
import java.util.List;

import com.google.gson.JsonObject;

import com.google.gson.annotations.SerializedName;

public class InboxResponse extends ReasonedResponse {
    @SerializedName("items")
    public List<JsonObject> items;

    @SerializedName("cursor")
    public String cursor;

    @SerializedName("dl_at")
    public Long dlAt;

    public List<JsonObject> items() {
        if (items == null) return Collections.emptyList();
        return items;
    }
}
