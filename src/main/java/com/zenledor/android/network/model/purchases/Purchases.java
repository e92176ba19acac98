package com.zenledor.android.network.model.purchases;

import com.zenledor.android.models.ReasonedResponse;

import java.util.Collections;
import java.util.List;

import r6.c_2;

/**
 * count is taken as given and is not checked against the size of items.
 */
public class Purchases extends ReasonedResponse {
    @c_2("count")
    public int count;

    @c_2("subscription")
    public Status subscription;

    @c_2("items")
    public List<Item> items;

    /**
     * Never returns null. An absent list gives an immutable empty list, so callers must not add to
     * the result.
     */
    public List<Item> itemList() {
        return items == null ? Collections.emptyList() : items;
    }

    /**
     * Creates and stores an inactive Status with an empty title when none is set, so repeated
     * calls share one object.
     */
    public Status status() {
        if (subscription == null) {
            subscription = new Status();
        }
        return subscription;
    }

    public static class Status {
        @c_2("active")
        public boolean active;

        @c_2("title")
        public String title = "";

        @c_2("days_left")
        public int daysLeft;

        @c_2("unlimited")
        public boolean unlimited;
    }

    /** Kind values. */
    public static final String KIND_SUBSCRIPTION = "subscription";
    public static final String KIND_DOMAIN = "domain";
    public static final String KIND_GIFT = "gift";
    public static final String KIND_SINGLE = "single";

    /** State values. */
    public static final String STATE_ACTIVE = "active";
    public static final String STATE_UPCOMING = "upcoming";

    public static class Item {
        @c_2("id")
        public String id = "";

        /**
         * An item with no kind set counts as a subscription.
         */
        @c_2("kind")
        public String kind = KIND_SUBSCRIPTION;

        @c_2("tag")
        public String tag = "";

        @c_2("title")
        public String title = "";

        @c_2("bought_at")
        public String boughtAt = "";

        @c_2("starts_at")
        public String startsAt = "";

        @c_2("ends_at")
        public String endsAt = "";

        @c_2("state")
        public String state = "";

        @c_2("total")
        public long total;

        @c_2("discount")
        public long discount;

        @c_2("tracking_code")
        public String trackingCode;

        /**
         * Exact, case-sensitive match. An empty or unknown state is neither active nor upcoming.
         */
        public boolean isActive() {
            return STATE_ACTIVE.equals(state);
        }

        public boolean isUpcoming() {
            return STATE_UPCOMING.equals(state);
        }
    }
}
