package com.zenledor.android.network.model.watch;

import java.util.List;

import r6.c_2;

/** Request body carrying a batch of watch items. */
public class WatchBatchBody {

    @c_2("items")
    public final List<WatchItemDto> items;

    @c_2("sent_at")
    public final long sentAt;

    /**
     * The list is stored as passed, not copied. Later changes to the caller's list show up in this
     * body.
     */
    public WatchBatchBody(List<WatchItemDto> items, long sentAt) {
        this.items = items;
        this.sentAt = sentAt;
    }
}
