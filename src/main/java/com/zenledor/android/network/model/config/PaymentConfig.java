/*
 * Gson model of the payment block of the config reply. Every value is kept as the string sent,
 * with no parsing or checking here. Any key missing from the reply leaves its field null.
 */
package com.zenledor.android.network.model.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Payment block of the config answer; every value may be null.
 */
public class PaymentConfig {
    @Expose
    @SerializedName("paypal_client_id")
    private String paypalClientId;
    @Expose
    @SerializedName("currency_symbol")
    private String currencySymbol;
    /**
     * A string even though it holds a rate, so whoever uses it must parse it and cope with null or
     * with text that is not a number.
     */
    @Expose
    @SerializedName("razorpay_exchange_rate")
    private String razorpayExchangeRate;
    @Expose
    @SerializedName("razorpay_key_secret")
    private String razorpayKeySecret;
    @Expose
    @SerializedName("paypal_email")
    private String paypalEmail;
    @Expose
    @SerializedName("offline_payment_instruction")
    private String offlinePaymentInstruction;

    public String getPaypalClientId() {
        return paypalClientId;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getRazorpayExchangeRate() {
        return razorpayExchangeRate;
    }

    public String getRazorpayKeySecret() {
        return razorpayKeySecret;
    }

    public String getPaypalEmail() {
        return paypalEmail;
    }

    public String getOfflinePaymentInstruction() {
        return offlinePaymentInstruction;
    }
}
