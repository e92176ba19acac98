/*
 * Gson model of one device row. Gson fills it inside DeviceLimitData.from, and DevicesResponse
 * holds a list of these rows.
 */
package com.zenledor.android.network.model.devices;

import com.google.gson.annotations.SerializedName;

/**
 * One signed-in device.
 * <pre>{@code { "id", "type", "name", "detail", "location", "last_seen", "current" }}</pre>
 */
@SuppressWarnings("unused")
public class DeviceItem {

    /**
     * These are the type values DevicesResponse.Limits.of switches on; DeviceLimitData falls back
     * to APP when its data has no type.
     */
    public static final String APP = "app", WEB = "web", TV = "tv";

    @SerializedName("id")        public String id;
    @SerializedName("type")      public String type;
    @SerializedName("name")      public String name;
    @SerializedName("detail")    public String detail;
    @SerializedName("location")  public String location;
    @SerializedName("last_seen") public String lastSeen;
    @SerializedName("current")   public boolean current;

    public DeviceItem() {}

    public DeviceItem(String id, String type, String name, String detail,
                      String location, String lastSeen, boolean current) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.detail = detail;
        this.location = location;
        this.lastSeen = lastSeen;
        this.current = current;
    }

    /**
     * Returns "" for null, so a missing field can be shown as text without a null check.
     */
    public static String text(String value) {
        return value == null ? "" : value;
    }
}
