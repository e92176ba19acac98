/*
 * Gson model for an affiliate status reply. It extends ReasonedResponse with section, type,
 * rejection reason, commission rates, a referral code with its percent, and a nested
 * AffiliateSummaryDto.
 */
package com.zenledor.android.network.model.affiliate;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class AffiliateResponse extends ReasonedResponse {
    @SerializedName("section")    public String section;
    @SerializedName("type")       public String type;
    @SerializedName("reject_reason") public String rejectReason;
    @SerializedName("rates")      public Rates rates;
    /**
     * Primitive flags read as false when their keys are absent, while object fields such as rates,
     * code and summary stay null.
     */
    @SerializedName("live")       public boolean live;
    @SerializedName("code")       public Code code;
    @SerializedName("must_read_guide") public boolean mustReadGuide;
    @SerializedName("summary")    public AffiliateSummaryDto summary;

    public static class Rates {
        /**
         * The empty-string defaults hold only when the key is missing from the JSON.
         */
        @SerializedName("user")    public String user = "";
        @SerializedName("company") public String company = "";
    }
    public static class Code {
        @SerializedName("code")    public String code;
        @SerializedName("percent") public int percent;
    }
}
