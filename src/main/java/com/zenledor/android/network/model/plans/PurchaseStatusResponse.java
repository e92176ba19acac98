/*
 * Purchase state plus subscription. The state field starts as PENDING, so a reply without a state
 * key reads as pending.
 */
package com.zenledor.android.network.model.plans;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.model.profile.ProfileSummary;

import com.google.gson.annotations.SerializedName;

/**
 * A purchase's state read back from the backend, together with the subscription.
 */
public class PurchaseStatusResponse extends ReasonedResponse {
    /**
     * These are the three state values this class names; state can still hold any other text the
     * server sends.
     */
    public static final String PENDING = "pending";
    public static final String PAID = "paid";
    public static final String FAILED = "failed";

    @SerializedName("state") public String state = PENDING;
    @SerializedName("subscription") public ProfileSummary.Subscription subscription;
}
