package com.zenledor.android.network.model.devices;

import com.zenledor.android.models.ReasonedResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import q6.d_2;
import q6.f_2;
import q6.i_2;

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
        if (_data == null || !REASON.equals(_data.reason()) || _data.data == null || !_data.data.t()) return null;
        i_2 obj = _data.data.n();
        List<DeviceItem> list = new ArrayList<>();
        f_2 devicesEl = obj.z("devices");
        // With no usable devices member, the list stays empty rather than null.
        if (devicesEl != null && devicesEl.r()) {
            d_2 parser = new d_2();
            for (f_2 item : devicesEl.h()) {
                // Devices keep the order they arrive in.
                list.add(parser.l(item, DeviceItem.class));
            }
        }
        String t = stringOrNull(obj, "type");
        // A missing type falls back to APP, i.e. "app".
        if (t == null) t = DeviceItem.APP;
        return new DeviceLimitData(t, stringOrNull(obj, "ticket"), list, _data.message);
    }

    private static String stringOrNull(i_2 obj, String member) {
        f_2 el = obj.z(member);
        // Returns null when the member is missing, so callers supply their own default.
        return el != null && el.u() ? el.q() : null;
    }

}
