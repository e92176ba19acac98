package com.zenledor.android.network.model.profile;

import com.zenledor.android.models.ReasonedResponse;

import r6.c_2;

/**
 * Accessors create missing nested objects, so callers can read counts and plan fields without null
 * checks.
 */
public class ProfileSummary extends ReasonedResponse {
    @c_2("counts")
    private Counts counts;

    @c_2("subscription")
    private Subscription subscription;

    @c_2("affiliate_live")
    private boolean affiliateLive;

    @c_2("free_offer")
    private boolean freeOffer;

    /**
     * Creates an all-zero Counts when none is set and keeps it, so later calls return the same
     * instance.
     */
    public Counts counts() {
        if (counts == null) {
            counts = new Counts();
        }
        return counts;
    }

    public Subscription subscription() {
        if (subscription == null) {
            subscription = new Subscription();
        }
        // The field initializer alone does not keep planTitle non-null, since the field is public
        // and assignable. It is reset to "" on every call.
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
        @c_2("devices_active")
        public int devicesActive;

        @c_2("devices_max")
        public int devicesMax;

        @c_2("favorites")
        public int favorites;

        @c_2("payments")
        public int payments;

        @c_2("support_unread")
        public int supportUnread;
    }

    public static class Subscription {
        @c_2("active")
        public boolean active;

        @c_2("plan_title")
        public String planTitle = "";

        @c_2("days_left")
        public int daysLeft;

        @c_2("hours_left")
        public int hoursLeft;

        @c_2("unlimited")
        public boolean unlimited;

        @c_2("started_at")
        public Long startedAt;

        @c_2("ends_at")
        public Long endsAt;

        @c_2("total_days")
        public int totalDays;
    }
}
