/*
 * Holds a Gson-deserialized profile summary with nested Counts and Subscription objects and two
 * boolean flags. counts() and subscription() replace a missing nested object with a default
 * instance and store it on the field, so they never return null and later calls return the same
 * object.
 */
package com.zenledor.android.network.model.profile;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class ProfileSummary extends ReasonedResponse {
    @SerializedName("counts")
    private Counts counts;

    @SerializedName("subscription")
    private Subscription subscription;

    @SerializedName("affiliate_live")
    private boolean affiliateLive;

    @SerializedName("free_offer")
    private boolean freeOffer;

    public Counts counts() {
        if (counts == null) {
            counts = new Counts();
        }
        return counts;
    }

    /**
     * A missing subscription block yields a default: inactive, not unlimited, zero days, hours and
     * total, and null startedAt and endsAt.
     */
    public Subscription subscription() {
        if (subscription == null) {
            subscription = new Subscription();
        }
        // The field initializer does not cover an explicit JSON null, which Gson writes over it.
        // This repairs planTitle in place, so every later reader of the shared instance sees "".
        if (subscription.planTitle == null) {
            subscription.planTitle = "";
        }
        return subscription;
    }

    public boolean affiliateLive() {
        return affiliateLive;
    }

    public boolean freeOffer() {
        return freeOffer;
    }

    public static class Counts {
        @SerializedName("devices_active")
        public int devicesActive;

        @SerializedName("devices_max")
        public int devicesMax;

        @SerializedName("favorites")
        public int favorites;

        @SerializedName("payments")
        public int payments;

        @SerializedName("support_unread")
        public int supportUnread;
    }

    public static class Subscription {
        @SerializedName("active")
        public boolean active;

        @SerializedName("plan_title")
        public String planTitle = "";

        @SerializedName("days_left")
        public int daysLeft;

        @SerializedName("hours_left")
        public int hoursLeft;

        @SerializedName("unlimited")
        public boolean unlimited;

        /**
         * Boxed so an absent timestamp stays null rather than 0; check it before unboxing.
         */
        @SerializedName("started_at")
        public Long startedAt;

        @SerializedName("ends_at")
        public Long endsAt;

        @SerializedName("total_days")
        public int totalDays;
    }
}
