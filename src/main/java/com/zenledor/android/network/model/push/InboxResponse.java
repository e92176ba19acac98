package com.zenledor.android.network.model.push;

import com.zenledor.android.models.ReasonedResponse;

import java.util.Collections;
import java.util.List;

import q6.i_2;

import r6.c_2;

public class InboxResponse extends ReasonedResponse {
    @c_2("items")
    public List<i_2> items;

    @c_2("cursor")
    public String cursor;

    @c_2("dl_at")
    public Long dlAt;

    /**
     * An absent items list gives an immutable empty list rather than null.
     */
    public List<i_2> items() {
        if (items == null) return Collections.emptyList();
        return items;
    }
}
