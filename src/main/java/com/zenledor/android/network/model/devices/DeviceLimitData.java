package com.zenledor.android.network.model.devices;

import com.zenledor.android.models.ReasonedResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The {@code data} of a {@code reason "device_limit"} response, in a typed form with an
 * unmodifiable device list.
 *
 * <pre>{@code
 * "data": {
 *   "type": "app",
 *   "ticket": "...",
 *   "devices": [ { "id","type","name","detail","location","last_seen","current" } ]
 * }
 * }</pre>
 *
 * <p>The class also carries the response {@code message} text.
 */
public final class DeviceLimitData {

    /** The reason string that maps to this object. */
    public static final String REASON = "device_limit";

    public final String type;
    public final String ticket;
    public final List<DeviceItem> devices;
    public final String message;

    public DeviceLimitData(String type, String ticket, List<DeviceItem> devices, String message) {
        this.type = type;
        this.ticket = ticket;
        // Copies before wrapping, so later changes to the caller's list don't show here and this
        // list can't be changed. A null list throws NullPointerException.
        this.devices = Collections.unmodifiableList(new ArrayList<>(devices));
        this.message = message;
    }

    /**
     * Build a {@link DeviceLimitData} from the response, or {@code null} if it isn't
     * a device-limit response. A missing/null or non-object {@code data} returns null;
     * missing fields fall back to defaults (empty list, null ticket, "app" type).
     */
    public static DeviceLimitData from(ReasonedResponse _data) {
        // Every failed check returns null instead of throwing.
        if (_data == null || !REASON.equals(_data.reason()) || _data.data == null || !_data.data.isJsonObject()) return null;
        JsonObject obj = _data.data.getAsJsonObject();
        List<DeviceItem> list = new ArrayList<>();
        JsonElement devicesEl = obj.get("devices");
        // With no usable devices member, the list stays empty rather than null.
        if (devicesEl != null && devicesEl.isJsonArray()) {
            Gson parser = new Gson();
            for (JsonElement item : devicesEl.getAsJsonArray()) {
                // Devices keep the order they arrive in.
                list.add(parser.fromJson(item, DeviceItem.class));
            }
        }
        String t = stringOrNull(obj, "type");
        // A missing type falls back to APP, i.e. "app".
        if (t == null) t = DeviceItem.APP;
        return new DeviceLimitData(t, stringOrNull(obj, "ticket"), list, _data.message);
    }

    private static String stringOrNull(JsonObject obj, String member) {
        JsonElement el = obj.get(member);
        // Returns null when the member is missing, so callers supply their own default.
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }

}
