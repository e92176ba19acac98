/*
 * Models a purchases response: a count, a subscription Status and a list of Item entries.
 * itemList() and status() never return null: an absent items array becomes an immutable empty
 * list, and an absent subscription is replaced by a default Status stored on the field. Item state
 * is compared exactly against the STATE_ constants, so an empty or unknown state is neither active
 * nor upcoming.
 */
package com.zenledor.android.network.model.purchases;

import com.zenledor.android.models.ReasonedResponse;

import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Purchases extends ReasonedResponse {
    @SerializedName("count")
    public int count;

    @SerializedName("subscription")
    public Status subscription;

    @SerializedName("items")
    public List<Item> items;

    /**
     * When items is present, this returns that same list, so changes show through; the empty
     * fallback is immutable, so callers must not add to it.
     */
    public List<Item> itemList() {
        return items == null ? Collections.emptyList() : items;
    }

    public Status status() {
        if (subscription == null) {
            subscription = new Status();
        }
        return subscription;
    }

    public static class Status {
        @SerializedName("active")
        public boolean active;

        @SerializedName("title")
        public String title = "";

        @SerializedName("days_left")
        public int daysLeft;

        @SerializedName("unlimited")
        public boolean unlimited;
    }

    /** Kind values. */
    public static final String KIND_SUBSCRIPTION = "subscription";
    /**
     * Item.kind holds one of these, defaulting to KIND_SUBSCRIPTION.
     */
    public static final String KIND_DOMAIN = "domain";
    public static final String KIND_GIFT = "gift";
    public static final String KIND_SINGLE = "single";

    /** State values. */
    public static final String STATE_ACTIVE = "active";
    public static final String STATE_UPCOMING = "upcoming";

    public static class Item {
        @SerializedName("id")
        public String id = "";

        /**
         * Defaults to subscription only when the key is absent; an explicit JSON null still leaves
         * null here.
         */
        @SerializedName("kind")
        public String kind = KIND_SUBSCRIPTION;

        @SerializedName("tag")
        public String tag = "";

        @SerializedName("title")
        public String title = "";

        @SerializedName("bought_at")
        public String boughtAt = "";

        @SerializedName("starts_at")
        public String startsAt = "";

        @SerializedName("ends_at")
        public String endsAt = "";

        @SerializedName("state")
        public String state = "";

        /**
         * total and discount are primitives, so an absent key reads as 0.
         */
        @SerializedName("total")
        public long total;

        @SerializedName("discount")
        public long discount;

        /**
         * Unlike the other strings it has no default, so it is null when absent.
         */
        @SerializedName("tracking_code")
        public String trackingCode;

        public boolean isActive() {
            return STATE_ACTIVE.equals(state);
        }

        public boolean isUpcoming() {
            return STATE_UPCOMING.equals(state);
        }
    }
}
