/*
 * Remote app settings read by Gson: store and social links, web pages, download links, login and
 * push settings, feature flags and rows to hide. Flags and numbers are boxed, so null means the
 * key was absent and callers must choose their own default, since no getter here supplies one. A
 * few setters let code override the menu, the visibility flags, the program guide and mandatory
 * login on this object after it is read.
 */
package com.zenledor.android.network.model.config;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppConfigDto {
    @Expose
    @SerializedName("menu")
    private String menu;
    @Expose
    @SerializedName("website_url")
    private String website_url;
    @Expose
    @SerializedName("landing_url")
    private String landingUrl;
    @Expose
    @SerializedName("telegram_url")
    private String telegramUrl;
    @Expose
    @SerializedName("instagram_url")
    private String instagramUrl;
    @Expose
    @SerializedName("bazaar_url")
    private String bazaarUrl;
    @Expose
    @SerializedName("myket_url")
    private String myketUrl;
    /**
     * Boolean, not boolean, so an absent key stays null rather than false.
     */
    @Expose
    @SerializedName("secure_dns")
    private Boolean secureDns;
    @Expose
    @SerializedName("share_host")
    private String shareHost;
    @Expose
    @SerializedName("country_visible")
    private Boolean countryVisible;
    @Expose
    @SerializedName("genre_visible")
    private Boolean genreVisible;
    @Expose
    @SerializedName("program_guide_enable")
    private Boolean programGuideEnable;
    @Expose
    @SerializedName("push_mode")
    private String pushMode;
    /**
     * Integer, so getPushPollMinutes returns null when the key is absent, and unboxing it directly
     * would throw a NullPointerException.
     */
    @Expose
    @SerializedName("push_poll_minutes")
    private Integer pushPollMinutes;
    /**
     * Null when absent. getHiddenRows returns the stored list as it is, not a copy or an empty
     * list.
     */
    @Expose
    @SerializedName("hidden_rows")
    private List<String> hiddenRows;

    @Expose
    @SerializedName("tv_remote_enabled")
    private Boolean tvRemoteEnabled;

    @Expose
    @SerializedName("mandatory_login")
    private Boolean mandatoryLogin;

    /**
     * A String rather than a flag, and its allowed values are not checked here.
     */
    @Expose
    @SerializedName("download_subtitles")
    private String downloadSubtitles;

    @Expose
    @SerializedName("app_logo")
    private String app_logo;

    @Expose
    @SerializedName("vlc_download_link")
    private String vlc_download_link;

    @Expose
    @SerializedName("adm_download_link")
    private String adm_download_link;

    @Expose
    @SerializedName("login_type")
    private String login_type;

    @Expose
    @SerializedName("free_sub_edu_link")
    private String free_sub_edu_link;

    @Expose
    @SerializedName("trailer_not_played")
    private String trailer_not_played;

    @Expose
    @SerializedName("video_not_played")
    private String video_not_played;

    @Expose
    @SerializedName("support_link")
    private String support_link;

    @Expose
    @SerializedName("downloads_link")
    private String downloads_link;

    @Expose
    @SerializedName("shop_site_url")
    private String shop_site_url;

    /**
     * The snake_case getters return their fields unchanged, which may be null.
     */
    public String getvlc_download_link() {
        return vlc_download_link;
    }

    public String getadm_download_link() {
        return adm_download_link;
    }

    public String getlogin_type() {
        return login_type;
    }

    public String getfree_sub_edu_link() {
        return free_sub_edu_link;
    }

    public String gettrailer_not_played() {
        return trailer_not_played;
    }

    public String getvideo_not_played() {
        return video_not_played;
    }

    public String getsupport_link() {
        return support_link;
    }

    public String getdownloads_link() {
        return downloads_link;
    }

    public String getshop_site_url() {
        return shop_site_url;
    }

    public String getwebsite_url() {
        return website_url;
    }

    public String getapp_logo() {
        return app_logo;
    }

    public String getMenu() { return menu; }
    public String getLandingUrl() { return landingUrl; }
    public String getTelegramUrl() { return telegramUrl; }
    public String getInstagramUrl() { return instagramUrl; }
    public String getBazaarUrl() { return bazaarUrl; }
    public String getMyketUrl() { return myketUrl; }
    /**
     * getSecureDns and the other Boolean getters may return null, so compare with Boolean.TRUE
     * rather than unboxing.
     */
    public Boolean getSecureDns() { return secureDns; }
    public String getShareHost() { return shareHost; }

    public Boolean getCountryVisible() { return countryVisible; }

    public Boolean getGenreVisible() { return genreVisible; }

    public Boolean getProgramGuideEnable() { return programGuideEnable; }

    public String getPushMode() { return pushMode; }

    public Integer getPushPollMinutes() { return pushPollMinutes; }

    public List<String> getHiddenRows() { return hiddenRows; }

    /**
     * Setters change only this in-memory object; nothing here sends the change anywhere.
     */
    public void setMenu(String menu) {
        this.menu = menu;
    }
    public Boolean getTvRemoteEnabled() { return tvRemoteEnabled; }

    public void setCountryVisible(Boolean countryVisible) {
        this.countryVisible = countryVisible;
    }

    public void setGenreVisible(Boolean genreVisible) {
        this.genreVisible = genreVisible;
    }

    public void setProgramGuideEnable(Boolean programGuideEnable) {
        this.programGuideEnable = programGuideEnable;
    }

    public Boolean getMandatoryLogin() {
        return mandatoryLogin;
    }

    public void setMandatoryLogin(Boolean mandatoryLogin) {
        this.mandatoryLogin = mandatoryLogin;
    }

    public String getDownloadSubtitles() {
        return downloadSubtitles;
    }
}
