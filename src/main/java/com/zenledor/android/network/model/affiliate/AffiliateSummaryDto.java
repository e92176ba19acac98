/*
 * Gson model of an affiliate's totals, recent traffic, balances, links and a per-day chart of
 * clicks and purchases.
 */
package com.zenledor.android.network.model.affiliate;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class AffiliateSummaryDto {
    @SerializedName("referred")   public int referred;
    @SerializedName("purchases")  public int purchases;
    /**
     * Money fields are boxed Long, so they are null rather than zero when absent. The int counters
     * default to zero.
     */
    @SerializedName("earned")     public Long earned;
    @SerializedName("daysEarned") public int daysEarned;
    @SerializedName("clicks30")   public int clicks30;
    @SerializedName("unique30")   public int unique30;
    @SerializedName("balance")    public Long balance;

    @SerializedName("paidOut")    public Long paidOut;
    @SerializedName("vipLink")    public String vipLink;

    /**
     * The chart is null when absent, because no empty-list fallback is applied.
     */
    @SerializedName("chart")      public List<Day> chart;
    /**
     * Link and referral code start as the empty string, which survives only when the key is
     * missing.
     */
    @SerializedName("link")       public String link = "";
    @SerializedName("ref_code")   public String refCode = "";

    public static class Day {
        @SerializedName("date")      public String date;
        @SerializedName("clicks")    public int clicks;
        @SerializedName("purchases") public int purchases;
    }
}
