package com.zenledor.android.network.model.config;

import java.util.List;

import r6.a_2;
import r6.c_2;

/**
 * Every field is a reference type and no getter substitutes a default, so any value, including the
 * Boolean flags and pushPollMinutes, can come back null. Callers must check before unboxing or
 * dereferencing.
 */
public class AppConfigDto {
    @a_2
    @c_2("menu")
    private String menu;
    @a_2
    @c_2("website_url")
    private String website_url;
    @a_2
    @c_2("landing_url")
    private String landingUrl;
    @a_2
    @c_2("telegram_url")
    private String telegramUrl;
    @a_2
    @c_2("instagram_url")
    private String instagramUrl;
    @a_2
    @c_2("bazaar_url")
    private String bazaarUrl;
    @a_2
    @c_2("myket_url")
    private String myketUrl;
    /**
     * The Boolean fields here are tri-state: null is a separate case from false.
     */
    @a_2
    @c_2("secure_dns")
    private Boolean secureDns;
    @a_2
    @c_2("share_host")
    private String shareHost;
    @a_2
    @c_2("country_visible")
    private Boolean countryVisible;
    @a_2
    @c_2("genre_visible")
    private Boolean genreVisible;
    @a_2
    @c_2("program_guide_enable")
    private Boolean programGuideEnable;
    @a_2
    @c_2("push_mode")
    private String pushMode;
    /**
     * Unboxing a null pushPollMinutes into an int throws NullPointerException.
     */
    @a_2
    @c_2("push_poll_minutes")
    private Integer pushPollMinutes;
    /**
     * getHiddenRows returns this list itself, not a copy, and may return null.
     */
    @a_2
    @c_2("hidden_rows")
    private List<String> hiddenRows;

    @a_2
    @c_2("tv_remote_enabled")
    private Boolean tvRemoteEnabled;

    @a_2
    @c_2("mandatory_login")
    private Boolean mandatoryLogin;

    @a_2
    @c_2("download_subtitles")
    private String downloadSubtitles;

    @a_2
    @c_2("app_logo")
    private String app_logo;

    @a_2
    @c_2("vlc_download_link")
    private String vlc_download_link;

    @a_2
    @c_2("adm_download_link")
    private String adm_download_link;

    @a_2
    @c_2("login_type")
    private String login_type;

    @a_2
    @c_2("free_sub_edu_link")
    private String free_sub_edu_link;

    @a_2
    @c_2("trailer_not_played")
    private String trailer_not_played;

    @a_2
    @c_2("video_not_played")
    private String video_not_played;

    @a_2
    @c_2("support_link")
    private String support_link;

    @a_2
    @c_2("downloads_link")
    private String downloads_link;

    @a_2
    @c_2("shop_site_url")
    private String shop_site_url;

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
    public Boolean getSecureDns() { return secureDns; }
    public String getShareHost() { return shareHost; }

    public Boolean getCountryVisible() { return countryVisible; }

    public Boolean getGenreVisible() { return genreVisible; }

    public Boolean getProgramGuideEnable() { return programGuideEnable; }

    public String getPushMode() { return pushMode; }

    public Integer getPushPollMinutes() { return pushPollMinutes; }

    public List<String> getHiddenRows() { return hiddenRows; }

    /**
     * Only menu, countryVisible, genreVisible, programGuideEnable and mandatoryLogin have setters
     * in this class.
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
