package com.zenledor.android.network.model.plans;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.model.profile.ProfileSummary;

import java.util.List;

import r6.c_2;

/**
 * The plan catalogue, plus the add-on, auto code and current subscription.
 */
public class PlansResponse extends ReasonedResponse {
    /** Account subscription plans. */
    @c_2("plans") public List<PlanDto> plans;

    /** Dedicated add-on table. Null when the response omits it. */
    @c_2("dedicated_addon") public DedicatedAddonDto dedicatedAddon;

    /**
     * Null unless set; check it before reading code or percent.
     */
    @c_2("auto_code") public AutoCodeDto autoCode;

    /** Current account subscription. */
    @c_2("subscription") public ProfileSummary.Subscription subscription;

    /** Domain plans. */
    @c_2("domain_plans") public List<PlanDto> domainPlans;
}
