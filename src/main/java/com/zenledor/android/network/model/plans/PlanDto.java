/*
 * Gson model of one plan. The text fields start as "", so an absent key yields empty text, while
 * the numeric fields read 0.
 */
package com.zenledor.android.network.model.plans;

import com.google.gson.annotations.SerializedName;

/** One purchasable plan as the server describes it. */
public class PlanDto {
    @SerializedName("id") public long id;
    @SerializedName("days") public int days;
    @SerializedName("price") public int price;
    @SerializedName("no_discount_price") public int noDiscountPrice;
    @SerializedName("title") public String title = "";
    @SerializedName("discount_text") public String discountText = "";
    @SerializedName("alert") public String alert = "";
}
