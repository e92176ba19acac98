package com.zenledor.android.network.model.plans;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.model.profile.ProfileSummary;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * The plan catalogue, plus the add-on, auto code and current subscription.
 */
public class PlansResponse extends ReasonedResponse {
    /** Account subscription plans. */
    @SerializedName("plans") public List<PlanDto> plans;

    /** Dedicated add-on table. Null when the response omits it. */
    @SerializedName("dedicated_addon") public DedicatedAddonDto dedicatedAddon;

    /**
     * Null unless set; check it before reading code or percent.
     */
    @SerializedName("auto_code") public AutoCodeDto autoCode;

    /** Current account subscription. */
    @SerializedName("subscription") public ProfileSummary.Subscription subscription;

    /** Domain plans. */
    @SerializedName("domain_plans") public List<PlanDto> domainPlans;
}
