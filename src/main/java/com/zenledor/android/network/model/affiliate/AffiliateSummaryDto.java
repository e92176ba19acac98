package com.zenledor.android.network.model.affiliate;

import java.util.List;

import r6.c_2;

public class AffiliateSummaryDto {
    @c_2("referred")   public int referred;
    @c_2("purchases")  public int purchases;
    /**
     * earned, balance and paidOut are boxed Long, so they start null, and unboxing one that is
     * still null throws NullPointerException.
     */
    @c_2("earned")     public Long earned;
    @c_2("daysEarned") public int daysEarned;
    @c_2("clicks30")   public int clicks30;
    @c_2("unique30")   public int unique30;
    @c_2("balance")    public Long balance;

    @c_2("paidOut")    public Long paidOut;
    @c_2("vipLink")    public String vipLink;

    @c_2("chart")      public List<Day> chart;
    /**
     * link and refCode start empty; vipLink and chart start null.
     */
    @c_2("link")       public String link = "";
    @c_2("ref_code")   public String refCode = "";

    public static class Day {
        @c_2("date")      public String date;
        @c_2("clicks")    public int clicks;
        @c_2("purchases") public int purchases;
    }
}
