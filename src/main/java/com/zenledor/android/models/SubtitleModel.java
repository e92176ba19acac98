/*
 * Gson reads id, language_name, language_id and url into the fields through SerializedName. The
 * setters let code fill in or change a track by hand.
 */
package com.zenledor.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A subtitle track offered to the player.
 */
public class SubtitleModel {
    @Expose
    @SerializedName("id")
    private String subtitleId;
    @Expose
    @SerializedName("language_name")
    private String language;
    /**
     * A primitive long, so a missing language_id leaves 0 after parsing.
     */
    @Expose
    @SerializedName("language_id")
    private long languageId;
    @Expose
    @SerializedName("url")
    private String url;

    public void setSubtitleId(String subtitleId) {
        this.subtitleId = subtitleId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public long getLanguageId() {
        return languageId;
    }

    public void setLanguageId(long languageId) {
        this.languageId = languageId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
