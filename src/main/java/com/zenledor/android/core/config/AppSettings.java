/*
 * Reads and writes app configuration across two preference stores. applyConfiguration copies a
 * server Configuration into both stores, and the getters read the values back with per-key
 * defaults. Flag-like values are stored as strings and read in different ways: exactly "true"
 * means on, "1" means on, or anything other than "0" or "false" means on. Lists are stored as JSON
 * (subtitle languages, catalog presets) or as CSV (hidden rows); when the data is unset or
 * malformed the getters fall back to an empty list or, for hidden rows, every row.
 */
package com.zenledor.android.core.config;

import app.settings2.PreferenceStore;

import com.zenledor.android.core.analytics.AnalyticsSettings;
import com.zenledor.android.network.model.catalog.PresetDto;
import com.zenledor.android.network.model.config.AppConfigDto;
import com.zenledor.android.network.model.config.Configuration;
import com.zenledor.android.network.model.config.PaymentConfig;
import com.zenledor.android.network.model.config.SubtitleLanguageDto;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * App configuration backed by two {@link PreferenceStore} instances.
 */
public class AppSettings {

    private static final String KEY_MANDATORY_LOGIN = "CONFIG_COLUMN_MANDATORY_LOGIN"; // boolean
    private static final String KEY_LOGIN_OPEN = "LOGIN_OPEN"; // String
    private static final String KEY_PAYPAL_CLIENT_ID = "INTRO_VIDEO"; // String
    private static final String KEY_PAYMENT_CURRENCY_SYMBOL =
            "PAYMENT_CONFIG_CURRENCY_SYMBOL"; // String
    private static final String KEY_SUBTITLE_LANGUAGES = "SUBTITLE_LANGUAGES"; // String
    private static final String KEY_RAZORPAY_EXCHANGE_RATE = "LOGIN_CHECK"; // String
    private static final String KEY_RAZORPAY_KEY_SECRET = "IS_APP_FREE"; // String
    private static final String KEY_PAYPAL_EMAIL = "IS_DOWNLOAD_FREE"; // String
    private static final String KEY_CATALOG_PRESETS = "CATALOG_PRESETS"; // String
    private static final String KEY_PUSH_MODE = "PUSH_MODE"; // String
    private static final String KEY_PUSH_POLL_MINUTES = "PUSH_POLL_MINUTES"; // int

    private static final String KEY_SHARE_VISIBLE = "SHARE_VISIBLE"; // String
    private static final String KEY_COUNTRY_VISIBLE = "COUNTRY_VISIBLE"; // String
    private static final String KEY_SUPPORT_LINK = "SUPPORT_LINK"; // String
    private static final String KEY_TERMS_URL = "TERMS"; // String
    private static final String KEY_CONTACT_US = "CONTACT_US"; // String
    private static final String KEY_LANDING_URL = "LANDING_URL"; // String
    private static final String KEY_SHARE_HOST = "SHARE_HOST"; // String
    static final String KEY_TELEGRAM_URL = "TELEGRAM_URL"; // String
    private static final String KEY_INSTAGRAM_URL = "INSTAGRAM_URL"; // String
    private static final String KEY_LOGIN_TYPE = "LOGIN_TYPE"; // String
    private static final String KEY_LIVE_TV_ENABLED = "LIVETV_VISIBLE"; // String
    private static final String KEY_COUNTING_VISIBLE = "COUNTING_VISIBLE"; // String

    static final String KEY_EXTERNAL_PLAYER_ALLOWED = "EXTERNAL_PLAYER"; // String
    static final String KEY_APP_FREE = "IS_APP_FREE"; // String
    static final String KEY_INTERNAL_DOWNLOAD_ALLOWED = "INTERNAL_DOWNLOAD"; // String
    static final String KEY_EXTERNAL_DOWNLOAD_ALLOWED = "EXTERNAL_DOWNLOAD"; // String
    private static final String KEY_DOWNLOAD_SUBTITLES = "DOWNLOAD_SUBTITLES"; // String
    private static final String KEY_APP_LOGO = "app_logo"; // String
    static final String KEY_TV_REMOTE_ENABLED = "TV_REMOTE"; // String
    private static final String KEY_HIDDEN_ROWS = "HIDDEN_ROWS";           // String CSV
    private static final String KEY_DNS_SECURE = "DNS_SECURE";             // boolean

    /** Persistent config (payment, login, server). */
    private final PreferenceStore configStore;
    /** Config values sent by the server. */
    private final PreferenceStore remoteConfig;

    /**
     * configStore receives payment, login, push, DNS and list settings, while remoteConfig
     * receives links and visibility flags. Each getter must read the same store its key was
     * written to.
     */
    public AppSettings(PreferenceStore configStore, PreferenceStore remoteConfig) {
        this.configStore = configStore;
        this.remoteConfig = remoteConfig;
    }

    /**
     * Turns an absent server value into an empty string rather than null, which also lets
     * getShareHost call trim() without a null check.
     */
    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /** {@code true} only when the key is exactly the string {@code "true"} (unset → false). */
    private boolean isFlagEnabled(String key) {
        return "true".equals(remoteConfig.getString(key));
    }

    public boolean isTvRemoteEnabled() {
        // Default is on; only "0" disables it.
        return !"0".equals(remoteConfig.getString(KEY_TV_REMOTE_ENABLED));
    }

    public boolean isShareVisible() {
        return isFlagEnabled(KEY_SHARE_VISIBLE);
    }

    public String getTelegramUrl() {
        return emptyIfNull(remoteConfig.getString(KEY_TELEGRAM_URL));
    }

    public String getInstagramUrl() {
        return emptyIfNull(remoteConfig.getString(KEY_INSTAGRAM_URL));
    }

    public String getShareHost() {
        // The value is trimmed first, so a whitespace-only host such as "  " also falls back to
        // the default.
        String v = emptyIfNull(remoteConfig.getString(KEY_SHARE_HOST)).trim();
        return v.isEmpty() ? "share.example" : v;
    }

    public String getLandingUrl() {
        return emptyIfNull(remoteConfig.getString(KEY_LANDING_URL));
    }

    /**
     * Unlike the Telegram, Instagram and landing getters, these three return the stored value as
     * is, so callers can get null when the key was never written.
     */
    public String getContactUs() {
        return remoteConfig.getString(KEY_CONTACT_US);
    }

    public String getTermsUrl() {
        return remoteConfig.getString(KEY_TERMS_URL);
    }

    public String getSupportLink() {
        return remoteConfig.getString(KEY_SUPPORT_LINK);
    }

    /**
     * Off only for the exact string "0". applyConfiguration stores "1" when the server omits the
     * value, so a missing value reads as on.
     */
    public boolean isDownloadSubtitles() {
        return !"0".equals(remoteConfig.getString(KEY_DOWNLOAD_SUBTITLES));
    }

    /**
     * These three are on unless the stored text is exactly "false", so a key that was never
     * written reads as on.
     */
    public boolean isInternalDownload() {
        return !"false".equals(remoteConfig.getString(KEY_INTERNAL_DOWNLOAD_ALLOWED));
    }

    public boolean isExternalDownload() {
        return !"false".equals(remoteConfig.getString(KEY_EXTERNAL_DOWNLOAD_ALLOWED));
    }

    public boolean isExternalPlayer() {
        return !"false".equals(remoteConfig.getString(KEY_EXTERNAL_PLAYER_ALLOWED));
    }

    public String getLoginOpen() {
        return configStore.getString(KEY_LOGIN_OPEN);
    }

    public boolean isAppFree() {
        // Only the string "1" counts as free; "true" or an unset key both read as false.
        return "1".equals(configStore.getString(KEY_APP_FREE));
    }

    public boolean isDownloadFree() {
        return "1".equals(configStore.getString("IS_DOWNLOAD_FREE"));
    }

    public boolean isMandatoryLogin() {
        // This literal key matches KEY_MANDATORY_LOGIN, which applyConfiguration writes as a real
        // boolean.
        return configStore.getBoolean("CONFIG_COLUMN_MANDATORY_LOGIN");
    }

    /**
     * An empty or unset key, a JSON null, or a parse failure caught as JsonSyntaxException all give an empty list.
     */
    public List<SubtitleLanguageDto> getSubtitleLanguages() {
        // The literal key matches KEY_SUBTITLE_LANGUAGES, which applyConfiguration writes as a
        // JSON array.
        String json = configStore.getString("SUBTITLE_LANGUAGES");
        if (json == null || json.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            List<SubtitleLanguageDto> list =
                    new Gson().fromJson(json, new TypeToken<List<SubtitleLanguageDto>>() {}.getType());
            return list == null ? Collections.emptyList() : list;
        } catch (JsonSyntaxException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Handled the same way as getSubtitleLanguages: empty, unset, JSON null or malformed text
     * gives an empty list.
     */
    public List<PresetDto> getCatalogPresets() {
        String json = configStore.getString(KEY_CATALOG_PRESETS);
        if (json == null || json.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            List<PresetDto> list =
                    new Gson().fromJson(json, new TypeToken<List<PresetDto>>() {}.getType());
            return list == null ? Collections.emptyList() : list;
        } catch (JsonSyntaxException e) {
            return Collections.emptyList();
        }
    }

    public void setServerUrl(String url) {
        configStore.putString("SERVER_URL", url);
    }

    public String getServerUrl() {
        return configStore.getString("SERVER_URL");
    }

    /**
     * The app config must be non-null because it is dereferenced unconditionally. A null payment
     * config leaves the stored payment keys as they were.
     */
    public void applyConfiguration(Configuration configuration) {
        AppConfigDto app = configuration.getAppConfig();
        PaymentConfig pay = configuration.getPaymentConfig();

        // Boolean.TRUE.equals maps a null mandatory-login value to false instead of throwing on
        // unboxing.
        configStore.putBoolean(KEY_MANDATORY_LOGIN, Boolean.TRUE.equals(app.getMandatoryLogin()));
        AnalyticsSettings.applySettings(configStore, configuration.getAnalytics());

        if (pay != null) {
            configStore.putString(KEY_PAYPAL_CLIENT_ID, emptyIfNull(pay.getPaypalClientId()));
            configStore.putString(KEY_PAYMENT_CURRENCY_SYMBOL, emptyIfNull(pay.getCurrencySymbol()));
            configStore.putString(KEY_RAZORPAY_EXCHANGE_RATE, emptyIfNull(pay.getRazorpayExchangeRate()));
            configStore.putString(KEY_RAZORPAY_KEY_SECRET, emptyIfNull(pay.getRazorpayKeySecret()));
            configStore.putString(KEY_PAYPAL_EMAIL, emptyIfNull(pay.getPaypalEmail()));
            configStore.putString(KEY_LOGIN_OPEN, emptyIfNull(pay.getOfflinePaymentInstruction()));
        }

        remoteConfig.putString(KEY_APP_LOGO, emptyIfNull(app.getapp_logo()));
        // The login type is always overwritten with "email", whatever the server sent.
        remoteConfig.putString(KEY_LOGIN_TYPE, "email");
        remoteConfig.putString(KEY_SUPPORT_LINK, emptyIfNull(app.getsupport_link()));
        remoteConfig.putString(KEY_TERMS_URL, emptyIfNull(app.getshop_site_url()));
        remoteConfig.putString(KEY_COPYRIGHT, emptyIfNull(app.getadm_download_link()));
        remoteConfig.putString(KEY_CONTACT_US, emptyIfNull(app.getvlc_download_link()));
        remoteConfig.putString(KEY_LANDING_URL, emptyIfNull(app.getLandingUrl()));
        remoteConfig.putString(KEY_SHARE_HOST, emptyIfNull(app.getShareHost()));
        remoteConfig.putString(KEY_TELEGRAM_URL, emptyIfNull(app.getTelegramUrl()));
        remoteConfig.putString(KEY_INSTAGRAM_URL, emptyIfNull(app.getInstagramUrl()));
        // If a getter returns null, String.valueOf stores the text "null". isFlagEnabled reads
        // that as off, while the not-"false" checks such as isExternalPlayer read it as on.
        remoteConfig.putString(KEY_SHARE_VISIBLE, String.valueOf(app.getGenreVisible()));
        remoteConfig.putString(KEY_COUNTRY_VISIBLE, String.valueOf(app.getCountryVisible()));
        remoteConfig.putString(KEY_LIVE_TV_ENABLED, String.valueOf(app.getProgramGuideEnable()));
        remoteConfig.putString(KEY_EXTERNAL_PLAYER_ALLOWED, String.valueOf(app.getvideo_not_played()));
        remoteConfig.putString(KEY_COUNTING_VISIBLE, String.valueOf(app.getwebsite_url()));
        remoteConfig.putString(KEY_INTERNAL_DOWNLOAD_ALLOWED, String.valueOf(app.gettrailer_not_played()));
        remoteConfig.putString(KEY_EXTERNAL_DOWNLOAD_ALLOWED, String.valueOf(app.getdownloads_link()));
        // A missing value is stored as "1", so isDownloadSubtitles reads it as on.
        remoteConfig.putString(
                KEY_DOWNLOAD_SUBTITLES,
                app.getDownloadSubtitles() == null ? "1" : app.getDownloadSubtitles());
        // Only an explicit false stores "0"; null or true store "1", which matches the
        // on-by-default rule in isTvRemoteEnabled.
        remoteConfig.putString(
                KEY_TV_REMOTE_ENABLED, Boolean.FALSE.equals(app.getTvRemoteEnabled()) ? "0" : "1");

        // Push-notification customization (cadence/mode, config-driven).
        configStore.putString(KEY_PUSH_MODE, emptyIfNull(app.getPushMode()));
        // A null interval is stored as 0, which getPushPollMinutes turns into the 30-minute
        // default.
        configStore.putInt(KEY_PUSH_POLL_MINUTES, app.getPushPollMinutes() == null ? 0 : app.getPushPollMinutes());

        // From here on, each write happens only when the server sent a value, so an omitted field
        // keeps whatever was stored before instead of being reset.
        if (app.getSecureDns() != null) {
            configStore.putBoolean(KEY_DNS_SECURE, app.getSecureDns());
        }
        if (configuration.getSubtitleLanguages() != null) {
            configStore.putString(
                    KEY_SUBTITLE_LANGUAGES,
                    new Gson().toJson(configuration.getSubtitleLanguages()));
        }
        if (configuration.getCatalogPresets() != null) {
            configStore.putString(KEY_CATALOG_PRESETS, new Gson().toJson(configuration.getCatalogPresets()));
        }
        if (app.getHiddenRows() != null) {
            // An empty server list is stored as "", which getHiddenRows parses to no hidden rows;
            // an unset key instead hides every row.
            configStore.putString(KEY_HIDDEN_ROWS, HiddenRow.toCsv(app.getHiddenRows()));
        }
    }

    /**
     * Used in applyConfiguration above; a method can refer to a constant field wherever the field
     * is declared.
     */
    private static final String KEY_COPYRIGHT = "COPYRIGHT"; // String

    public String getPushMode() {
        String m = configStore.getString(KEY_PUSH_MODE);
        // Only "fcm" and "poll" pass through; null, empty or any other text gives "fcm_poll".
        return "fcm".equals(m) || "poll".equals(m) ? m : "fcm_poll";
    }

    /** Push poll interval in minutes, clamped to 15–120; 30 when unset or not positive. */
    public int getPushPollMinutes() {
        int m = configStore.getInt(KEY_PUSH_POLL_MINUTES);
        // Examples: a stored 0 (unset or null) gives 30, 5 is raised to 15, 45 stays 45, and 200
        // is lowered to 120.
        if (m <= 0) return 30;
        return Math.max(15, Math.min(120, m));
    }
    /** Unset → secure (on). */
    public boolean isDnsSecure() {
        // contains is checked first because applyConfiguration writes this key only when the
        // server sends a value, so a stored false is the only way to turn it off.
        return !configStore.contains(KEY_DNS_SECURE) || configStore.getBoolean(KEY_DNS_SECURE);
    }
    public boolean isRowHidden(HiddenRow row) {
        // Parses the stored CSV again on every call.
        return getHiddenRows().contains(row);
    }
    /** Unset → all rows hidden. */
    public Set<HiddenRow> getHiddenRows() {
        // contains separates an unset key, passed as null so every row is hidden, from an empty
        // stored string, which hides no rows.
        return HiddenRow.parseRows(configStore.contains(KEY_HIDDEN_ROWS)
                ? configStore.getString(KEY_HIDDEN_ROWS)
                : null);
    }
}
