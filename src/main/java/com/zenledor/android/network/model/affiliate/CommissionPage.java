/*
 * One page of commission records; hasMore tells whether another page follows.
 */
package com.zenledor.android.network.model.affiliate;

import com.zenledor.android.models.ReasonedResponse;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class CommissionPage extends ReasonedResponse {
    /**
     * Null when the key is absent, because there is no empty-list fallback here.
     */
    @SerializedName("items")    public List<Item> items;
    @SerializedName("has_more") public boolean hasMore;

    public static class Item {
        /**
         * Item text fields default to the empty string when missing, and amount and days default
         * to zero.
         */
        @SerializedName("date")   public String date = "";
        @SerializedName("plan")   public String plan = "";
        @SerializedName("amount") public long amount;
        @SerializedName("status") public String status = "";
        @SerializedName("days")   public int days;
    }
}
