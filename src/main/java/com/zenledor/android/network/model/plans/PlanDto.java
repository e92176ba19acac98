package com.zenledor.android.network.model.plans;

import r6.c_2;

/** One purchasable plan as the server describes it. */
public class PlanDto {
    @c_2("id") public long id;
    @c_2("days") public int days;
    @c_2("price") public int price;
    /**
     * For example, noDiscountPrice 100000 with price 80000 gives a 20000 reduction.
     */
    @c_2("no_discount_price") public int noDiscountPrice;
    /**
     * Text fields default to "" rather than null.
     */
    @c_2("title") public String title = "";
    @c_2("discount_text") public String discountText = "";
    @c_2("alert") public String alert = "";
}
