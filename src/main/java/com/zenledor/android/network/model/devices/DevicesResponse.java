package com.zenledor.android.network.model.devices;

import com.zenledor.android.models.ReasonedResponse;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Signed-in devices, the effective limits and the TV page link, on top of the
 * {@code status}/{@code reason} envelope.
 */
public class DevicesResponse extends ReasonedResponse {

    /**
     * Effective per-channel device limits.
     * Defaults all to 1 (app / web / tv).
     */
    public static class Limits {
        /**
         * Each limit stays 1 unless it is overwritten.
         */
        @SerializedName("app")  public int app = 1;
        @SerializedName("web")  public int web = 1;
        @SerializedName("tv")   public int tv  = 1;

        public Limits() {
        }

        public Limits(int app, int web, int tv) {
            this.app = app;
            this.web = web;
            this.tv = tv;
        }

        /** The limit for a channel type; anything other than web or tv counts as app. */
        public int of(String type) {
            // For example, of("tv") returns tv, while of(null) or of("phone") returns app.
            if (DeviceItem.WEB.equals(type)) return web;
            if (DeviceItem.TV.equals(type)) return tv;
            return app;
        }

        /** Total across the three channels. */
        public int total() {
            // Sum of the three channels: with the defaults, 1 + 1 + 1 = 3.
            return app + web + tv;
        }
    }

    @SerializedName("limits") public Limits limits;
    @SerializedName("devices") public List<DeviceItem> devices;
    @SerializedName("tv_url") public String tvUrl;
    @SerializedName("exempt") public boolean exempt;

    {
        // Runs before any constructor body, so a new instance starts with default limits and an
        // empty, non-null devices list.
        limits = new Limits();
        devices = new ArrayList<>();
    }
}
