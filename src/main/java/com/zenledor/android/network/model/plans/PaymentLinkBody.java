/*
 * Immutable request values for a payment link: the plan id, the dedicated flag, the code and the
 * return key, all fixed in the constructor.
 */
package com.zenledor.android.network.model.plans;

public class PaymentLinkBody {
    public final long planId;
    public final boolean dedicated;
    public final String code;
    public final String returnKey;

    public PaymentLinkBody(long planId, boolean dedicated, String code, String returnKey) {
        this.planId = planId;
        this.dedicated = dedicated;
        this.code = code;
        this.returnKey = returnKey;
    }
}
