/*
 * Immutable Gson request body whose item list and sent_at timestamp are fixed in the constructor;
 * the list reference is stored as passed, not copied.
 */
package com.zenledor.android.network.model.watch;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/** Request body carrying a batch of watch items. */
public class WatchBatchBody {

    @SerializedName("items")
    public final List<WatchItemDto> items;

    @SerializedName("sent_at")
    public final long sentAt;

    public WatchBatchBody(List<WatchItemDto> items, long sentAt) {
        this.items = items;
        this.sentAt = sentAt;
    }
}
