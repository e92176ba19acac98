/*
 * Result of checking a discount code, on top of the reason envelope; price and discount read 0
 * when absent.
 */
package com.zenledor.android.network.model.plans;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class DiscountCheckResponse extends ReasonedResponse {
    /** Whether the code is valid. */
    @SerializedName("valid") public boolean valid;

    @SerializedName("price") public int price;

    @SerializedName("discount") public int discount;
}
