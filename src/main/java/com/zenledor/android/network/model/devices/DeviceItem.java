package com.zenledor.android.network.model.devices;

import r6.c_2;

/**
 * One signed-in device.
 * <pre>{@code { "id", "type", "name", "detail", "location", "last_seen", "current" }}</pre>
 */
@SuppressWarnings("unused")
public class DeviceItem {

    /**
     * These are the values for type. DevicesResponse.Limits.of treats any other value as APP.
     */
    public static final String APP = "app", WEB = "web", TV = "tv";

    @c_2("id")        public String id;
    @c_2("type")      public String type;
    @c_2("name")      public String name;
    @c_2("detail")    public String detail;
    @c_2("location")  public String location;
    @c_2("last_seen") public String lastSeen;
    @c_2("current")   public boolean current;

    /**
     * Leaves every string null and current false.
     */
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
     * Turns null into an empty string; any other value is returned unchanged.
     */
    public static String text(String value) {
        return value == null ? "" : value;
    }
}
