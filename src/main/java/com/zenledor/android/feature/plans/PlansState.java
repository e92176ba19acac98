/*
 * Holds the mutable selection and coupon state for one plans response: the chosen plan, whether
 * the dedicated add-on is on, and the coupon code with its status and discount. Regular plans and
 * domain plans are kept as separate read-only copies. Selection searches both, but add-on prices
 * and coupon discounts count only for non-domain plans. A code shipped in the response starts as
 * AUTO and pending; the caller checks canAutoApply, asks the server, and feeds the result back
 * through applyCoupon. selectPlan re-arms the pending flag whenever a code is held, and
 * getTotalPrice combines plan price, discount and add-on price.
 */
package com.zenledor.android.feature.plans;

import com.zenledor.android.network.model.plans.AutoCodeDto;
import com.zenledor.android.network.model.plans.DedicatedAddonDto;
import com.zenledor.android.network.model.plans.DiscountCheckResponse;
import com.zenledor.android.network.model.plans.PlanDto;
import com.zenledor.android.network.model.plans.PlansResponse;
import com.zenledor.android.network.model.profile.ProfileSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class PlansState {

    private final PlansResponse response;
    private final List<PlanDto> plans;
    private final List<PlanDto> domainPlans;
    private PlanDto selectedPlan;
    private boolean addonEnabled;
    /**
     * Set only by clearCoupon and never reset, so afterwards getAutoCode returns null and
     * re-entering the shipped code no longer marks it auto-applied.
     */
    private boolean couponRemoved;
    private String couponCode;
    private String couponMessage;
    private CouponStatus couponStatus = CouponStatus.NONE;
    private int discountAmount;
    private boolean autoCouponApplied;
    /**
     * True while a held code has not yet been checked against the selected plan; applyCoupon and
     * clearCoupon consume it.
     */
    private boolean autoCouponPending;

    public PlansState(PlansResponse response) {
        this.response = response;
        // Both lists are copied into unmodifiable lists, with a null list from the response
        // becoming empty.
        List<PlanDto> list = response.plans == null
                ? new ArrayList<>()
                : new ArrayList<>(response.plans);
        plans = Collections.unmodifiableList(list);
        domainPlans = response.domainPlans == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(response.domainPlans));
        selectedPlan = pickDefaultPlan(plans);
        if (response.autoCode != null && response.autoCode.code != null && !response.autoCode.code.isEmpty()) {
            couponCode = response.autoCode.code;
            autoCouponApplied = true;
            couponStatus = CouponStatus.AUTO;
            autoCouponPending = true;
        }
    }

    public List<PlanDto> getPlans() {
        return plans;
    }

    public List<PlanDto> getDomainPlans() {
        return domainPlans;
    }

    public PlanDto getSelectedPlan() {
        return selectedPlan;
    }

    public void selectPlan(long planId) {
        List<PlanDto> all = new ArrayList<>(plans.size() + domainPlans.size());
        all.addAll(plans);
        all.addAll(domainPlans);
        // Regular plans are searched before domain plans. An unknown id changes nothing, and
        // re-selecting the current plan returns without touching the add-on or the coupon.
        for (PlanDto plan : all) {
            if (plan.id == planId) {
                if (selectedPlan == null || selectedPlan.id != planId) {
                    selectedPlan = plan;
                    // The add-on is switched off when the new plan has no add-on price, so
                    // getTotalPrice never adds it to a plan that lacks one.
                    if (!hasAddonPrice()) {
                        addonEnabled = false;
                    }
                    // A discount computed for the previous plan no longer applies to this one.
                    resetCoupon();
                }
                return;
            }
        }
    }

    public void setAddonEnabled(boolean enabled) {
        // Enabling is refused while the selected plan has no add-on price.
        addonEnabled = enabled && hasAddonPrice();
    }

    public boolean isAddonEnabled() {
        return addonEnabled;
    }

    public boolean hasAddonPrice() {
        return addonPriceFor(selectedPlan) > 0;
    }

    public int getAddonPrice() {
        return addonPriceFor(selectedPlan);
    }

    /**
     * The price comes from the response's byPlan map, keyed by the plan id as a decimal string;
     * with byPlan {"12": 5000}, plan 12 gets 5000 and plan 13 gets 0. Zero is also returned for a
     * null plan, a domain plan, or a missing or disabled add-on.
     */
    private int addonPriceFor(PlanDto plan) {
        if (plan == null || isDomainPlan(plan)) {
            return 0;
        }
        DedicatedAddonDto addon = response.dedicatedAddon;
        if (addon == null || !addon.enabled) {
            return 0;
        }
        Map<String, Integer> byPlan = addon.byPlan;
        Integer price = byPlan == null ? null : byPlan.get(String.valueOf(plan.id));
        return price == null ? 0 : price;
    }

    public AutoCodeDto getAutoCode() {
        return couponRemoved ? null : response.autoCode;
    }

    public void clearCoupon() {
        couponCode = null;
        autoCouponApplied = false;
        couponRemoved = true;
        autoCouponPending = false;
        couponStatus = CouponStatus.NONE;
        discountAmount = 0;
        couponMessage = null;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public String getCouponMessage() {
        return couponMessage;
    }

    public CouponStatus getCouponStatus() {
        return couponStatus;
    }

    public boolean isAutoCouponApplied() {
        return autoCouponApplied;
    }

    public ProfileSummary.Subscription getSubscription() {
        return response.subscription;
    }

    public int getTotalPrice() {
        if (selectedPlan == null) {
            return 0;
        }
        // For example, price 100000 with discount 120000 and an enabled add-on of 20000 gives
        // max(0, -20000) + 20000 = 20000. Domain plans ignore the discount entirely.
        int discount = isNonDomainPlan() ? discountAmount : 0;
        int planPrice = Math.max(0, selectedPlan.price - discount);
        int addonPrice = addonEnabled ? getAddonPrice() : 0;
        return planPrice + addonPrice;
    }

    public boolean isDomainPlan(PlanDto plan) {
        if (plan == null) {
            return false;
        }
        for (PlanDto d : domainPlans) {
            if (d.id == plan.id) {
                return true;
            }
        }
        return false;
    }

    public boolean isNonDomainPlan() {
        return !isDomainPlan(selectedPlan);
    }

    public boolean canAutoApply() {
        // Domain plans never auto-apply, even while a code is pending.
        return autoCouponPending && couponCode != null && !isDomainPlan(selectedPlan);
    }

    public void applyCoupon(String code, DiscountCheckResponse result) {
        // The auto-applied flag is recomputed only when the code differs, ignoring case, from the
        // one held. It becomes true when the code matches the response's auto code and the coupon
        // was never removed. The code must not be null, since equalsIgnoreCase is called on it.
        if (couponCode == null || !couponCode.equalsIgnoreCase(code)) {
            autoCouponApplied = response.autoCode != null
                    && code.equalsIgnoreCase(response.autoCode.code)
                    && !couponRemoved;
        }
        couponCode = code;
        autoCouponPending = false;
        couponMessage = result.message;
        // A valid result becomes APPLIED with its discount floored at zero. Anything else becomes
        // INVALID with no discount. The server message is stored either way.
        if (result.valid) {
            couponStatus = CouponStatus.APPLIED;
            discountAmount = Math.max(0, result.discount);
        } else {
            couponStatus = CouponStatus.INVALID;
            discountAmount = 0;
        }
    }

    public String getAppliedCouponCode() {
        // Only a code in APPLIED status on a non-domain plan is returned; AUTO, INVALID and NONE
        // codes give null.
        return couponStatus == CouponStatus.APPLIED && isNonDomainPlan() ? couponCode : null;
    }

    /**
     * With plans lasting 7, 30 and 90 days, the 30-day plan is chosen. Without one the first plan
     * is chosen, and an empty list gives null.
     */
    private static PlanDto pickDefaultPlan(List<PlanDto> plans) {
        for (PlanDto plan : plans) {
            if (plan.days == 30) {
                return plan;
            }
        }
        return plans.isEmpty() ? null : plans.get(0);
    }

    /**
     * Keeps the code but drops its discount and message. A held code returns to AUTO or NONE and
     * is marked pending, so it is checked again against the new plan.
     */
    private void resetCoupon() {
        discountAmount = 0;
        couponMessage = null;
        if (couponCode == null) {
            couponStatus = CouponStatus.NONE;
            autoCouponPending = false;
        } else {
            couponStatus = autoCouponApplied ? CouponStatus.AUTO : CouponStatus.NONE;
            autoCouponPending = true;
        }
    }

    public enum CouponStatus {
        NONE,
        AUTO,
        APPLIED,
        INVALID,
    }
}
