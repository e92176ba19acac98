/*
 * Gson model of the config endpoint's reply, built on the same reasoned envelope as the account
 * replies. Each block is its own exposed field read through a plain getter: region check, update
 * info, app, payment and analytics settings, subtitle languages and catalog presets. Nothing here
 * supplies defaults or checks values.
 */
package com.zenledor.android.network.model.config;

import com.zenledor.android.network.model.catalog.PresetDto;
import com.zenledor.android.network.model.update.UpdateInfo;
import com.zenledor.android.models.ReasonedResponse;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the config endpoint. Every block may be missing and then reads null.
 */
public class Configuration extends ReasonedResponse {
    /**
     * Boxed, so a reply without "region_allowed" reads null, which callers can tell apart from an
     * explicit false.
     */
    @Expose
    @SerializedName("region_allowed")
    private Boolean regionAllowed;
    @Expose
    @SerializedName("update")
    private UpdateInfo update;
    @Expose
    @SerializedName("app_config")
    private AppConfigDto appConfig;
    @Expose
    @SerializedName("payment_config")
    private PaymentConfig paymentConfig;
    @Expose
    @SerializedName("analytics")
    private AnalyticsConfigDto analytics;
    /**
     * Null rather than an empty list when the key is missing, so callers must check before
     * iterating; catalogPresets behaves the same way.
     */
    @Expose
    @SerializedName("subtitle_languages")
    private List<SubtitleLanguageDto> subtitleLanguages;
    @Expose
    @SerializedName("catalog_presets")
    private List<PresetDto> catalogPresets;

    public Boolean getRegionAllowed() {
        return regionAllowed;
    }

    public UpdateInfo getUpdate() {
        return update;
    }

    public AppConfigDto getAppConfig() {
        return appConfig;
    }

    public PaymentConfig getPaymentConfig() {
        return paymentConfig;
    }

    public AnalyticsConfigDto getAnalytics() {
        return analytics;
    }

    public List<SubtitleLanguageDto> getSubtitleLanguages() {
        return subtitleLanguages;
    }

    public List<PresetDto> getCatalogPresets() {
        return catalogPresets;
    }
}
