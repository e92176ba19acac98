/*
 * One page of catalog videos with total count, page number and a more-pages flag, all read through
 * getters.
 */
package com.zenledor.android.network.model.catalog;

import com.zenledor.android.models.home_content.Video;

import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class BrowsePage {
    @SerializedName("items")    private List<Video> items;
    @SerializedName("total")    private int total;
    @SerializedName("page")     private int page;
    @SerializedName("has_more") private boolean hasMore;

    /**
     * A missing list becomes an immutable empty list, so callers can iterate over it but not add
     * to it.
     */
    public List<Video> getItems() { return items == null ? Collections.emptyList() : items; }
    public int getTotal() { return total; }
    public int getPage() { return page; }
    public boolean hasMore() { return hasMore; }
}
