package com.zenledor.android.network.model.affiliate;

import com.zenledor.android.models.ReasonedResponse;

import r6.c_2;

/**
 * The primitive flags live and mustReadGuide start false; section, type, rejectReason, rates, code
 * and summary start null.
 */
public class AffiliateResponse extends ReasonedResponse {
    @c_2("section")    public String section;
    @c_2("type")       public String type;
    @c_2("reject_reason") public String rejectReason;
    @c_2("rates")      public Rates rates;
    @c_2("live")       public boolean live;
    @c_2("code")       public Code code;
    @c_2("must_read_guide") public boolean mustReadGuide;
    @c_2("summary")    public AffiliateSummaryDto summary;

    public static class Rates {
        /**
         * Both rates start as empty strings rather than null.
         */
        @c_2("user")    public String user = "";
        @c_2("company") public String company = "";
    }
    public static class Code {
        @c_2("code")    public String code;
        @c_2("percent") public int percent;
    }
}
