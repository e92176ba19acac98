package com.zenledor.android.network.model.plans;

import com.zenledor.android.models.ReasonedResponse;

import r6.c_2;

public class DiscountCheckResponse extends ReasonedResponse {
    /** Whether the code is valid. */
    @c_2("valid") public boolean valid;

    /**
     * price and discount read 0 when unset.
     */
    @c_2("price") public int price;

    @c_2("discount") public int discount;
}
