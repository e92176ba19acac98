package com.zenledor.android.network.model.catalog;

import com.zenledor.android.models.home_content.Video;

import java.util.Collections;
import java.util.List;

import r6.c_2;

public class BrowsePage {
    @c_2("items")    private List<Video> items;
    @c_2("total")    private int total;
    @c_2("page")     private int page;
    @c_2("has_more") private boolean hasMore;

    /**
     * Never returns null: a missing list becomes an immutable empty list, so callers must not add
     * to the result.
     */
    public List<Video> getItems() { return items == null ? Collections.emptyList() : items; }
    public int getTotal() { return total; }
    public int getPage() { return page; }
    public boolean hasMore() { return hasMore; }
}
