/*
 * Holds the same status reply as ActiveStatus plus an expire_Time string read from JSON, kept
 * beside a numeric expireTime that no JSON key maps.
 */
package com.zenledor.android.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ActiveStatusNew {
    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("user_valid_id")
    private String user_valid_id;

    @Expose
    @SerializedName("expire_date")
    private String expireDate;

    /**
     * Gson matches the key case-sensitively, so a reply that spells it expire_time leaves this
     * field null.
     */
    @Expose
    @SerializedName("expire_Time")
    private String expire_Time;

    /**
     * It has no annotations, so with Gson set to exclude unexposed fields it stays 0 until
     * setExpireTime is called, and nothing here converts expire_Time into it.
     */
    private long expireTime;

    @Expose
    @SerializedName("package_title")
    private String packageTitle;

    public String getExpireDate() {
        return expireDate;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getPackageTitle() {
        return packageTitle;
    }

    public String getStatus() {
        return status;
    }

    public String getexpire_Time() {
        return expire_Time;
    }

    public String getuser_valid_id() {
        return user_valid_id;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setPackageTitle(String packageTitle) {
        this.packageTitle = packageTitle;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Sets expire_Time, the string field, and leaves the long expireTime unchanged.
     */
    public void setuexpire_Time(String expire_Time) {
        this.expire_Time = expire_Time;
    }

    public void setuser_valid_id(String user_valid_id) {
        this.user_valid_id = user_valid_id;
    }
}
