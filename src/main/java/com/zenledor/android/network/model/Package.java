/*
 * Holds one plan as Gson maps it: plan_id, name, day, screens, price, status and takhfif, all as
 * strings. The class is Serializable, and toString prints most of its fields for debugging.
 */
package com.zenledor.android.network.model;

import java.io.Serializable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * No serialVersionUID is declared, so the computed one changes whenever fields are added or
 * removed, which breaks reading previously serialized instances.
 */
public class Package implements Serializable {

    @Expose
    @SerializedName("plan_id")
    private String planId;

    @Expose
    @SerializedName("name")
    private String name;

    /**
     * day, screens and price arrive as strings, so any arithmetic needs parsing first, and a
     * non-numeric value fails at that parse, not here.
     */
    @Expose
    @SerializedName("day")
    private String day;

    @Expose
    @SerializedName("screens")
    private String screens;

    @Expose
    @SerializedName("price")
    private String price;

    /**
     * status is free text from the server, and nothing here checks its value.
     */
    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("takhfif")
    private String takhfif;

    public String getDay() {
        return day;
    }

    public String getName() {
        return name;
    }

    public String getPlanId() {
        return planId;
    }

    public String getPrice() {
        return price;
    }

    public String getScreens() {
        return screens;
    }

    public String getStatus() {
        return status;
    }

    public String gettakhfif() {
        return takhfif;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setScreens(String screens) {
        this.screens = screens;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void settakhfif(String takhfif) {
        this.takhfif = takhfif;
    }

    @Override
    public String toString() {
        // Lists six fields and leaves out takhfif.
        return "Package{" +
                "planId='" + planId + '\'' +
                ", name='" + name + '\'' +
                ", day='" + day + '\'' +
                ", screens='" + screens + '\'' +
                ", price='" + price + '\'' +
                ", status='" + status + '\'' +
                '}';
    }
}
