package com.zenledor.android.network.model.affiliate;

import com.zenledor.android.models.ReasonedResponse;

import java.util.List;

import r6.c_2;

public class CommissionPage extends ReasonedResponse {
    /**
     * items starts null; each Item's strings start empty, and amount and days start at zero.
     */
    @c_2("items")    public List<Item> items;
    @c_2("has_more") public boolean hasMore;

    public static class Item {
        @c_2("date")   public String date = "";
        @c_2("plan")   public String plan = "";
        @c_2("amount") public long amount;
        @c_2("status") public String status = "";
        @c_2("days")   public int days;
    }
}
