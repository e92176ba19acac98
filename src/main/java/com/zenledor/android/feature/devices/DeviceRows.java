/*
 * Turns a flat device list and per-type limits into the ordered rows a list adapter shows. Each
 * row gets a string key and value equality, so list updates can match rows by key and compare
 * their contents. buildRows walks the types app, web and tv in that order. For each type it
 * filters and sorts the devices, then adds a header, the device rows and, unless all is set,
 * numbered empty slots up to the limit; the tv group also gets one add row. countOtherDevices uses
 * the same known types to count the devices that are not current.
 */
package com.zenledor.android.feature.devices;

import com.zenledor.android.network.model.devices.DeviceItem;
import com.zenledor.android.network.model.devices.DevicesResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Converts a server device list into display rows: per device type a header with the
 * count and limit, the device rows and empty slots up to the limit; the last type ends
 * with an "add" row.
 */
public abstract class DeviceRows {

    /**
     * The order here is the order of the sections. Devices whose type is not listed appear in no
     * row and are not counted.
     */
    static final String[] GROUPS = {"app", "web", "tv"};

    /** A list row with a key and value equality. */
    public abstract static class Row {
        public abstract String key();
    }

    public static final class HeaderRow extends Row {
        public final String groupName;
        public final int count;
        public final int limit;

        @Override
        public String key() {
            // Prefixing "" turns the group name into the key string.
            return "" + groupName;
        }

        HeaderRow(String groupName, int count, int limit) {
            this.groupName = groupName;
            this.count = count;
            this.limit = limit;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof HeaderRow)) return false;
            HeaderRow row = (HeaderRow) other;
            // Equality includes count and limit, so a changed count updates the header while its
            // key stays the same.
            return row.groupName.equals(groupName) && row.count == count && row.limit == limit;
        }

        @Override
        public int hashCode() {
            return key().hashCode() * 31 + count * 7 + limit;
        }
    }

    public static final class DeviceRow extends Row {
        public final DeviceItem device;

        @Override
        public String key() {
            // The key is the device id alone, so a renamed or re-seen device keeps its row
            // identity while equals below reports the change.
            return "" + device.id;
        }

        DeviceRow(DeviceItem device) {
            this.device = device;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof DeviceRow)) return false;
            DeviceItem d = ((DeviceRow) other).device;
            // Compares every shown field null-safely, plus whether it is the current device.
            return sameValue(d.id, device.id) && sameValue(d.name, device.name)
                    && sameValue(d.detail, device.detail)
                    && sameValue(d.location, device.location)
                    && sameValue(d.lastSeen, device.lastSeen) && d.current == device.current;
        }

        @Override
        public int hashCode() {
            return key().hashCode();
        }
    }

    public static final class PlaceholderRow extends Row {
        public final String groupName;
        public final int index;

        @Override
        public String key() {
            // The key joins type and slot number, for example "tv:2", so placeholders of different
            // groups never collide. Equality is key equality.
            return "" + groupName + ":" + index;
        }

        PlaceholderRow(String groupName, int index) {
            this.groupName = groupName;
            this.index = index;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof PlaceholderRow
                    && ((PlaceholderRow) other).key().equals(key());
        }

        @Override
        public int hashCode() {
            return key().hashCode();
        }
    }

    public static final class AddRow extends Row {
        @Override
        public String key() {
            // buildRows adds one add row per list, so an empty key and type-only equality are
            // enough to match it.
            return "";
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof AddRow;
        }

        @Override
        public int hashCode() {
            return 7;
        }
    }

    private static boolean sameValue(String a, String b) {
        // Null-safe equality: two nulls are equal, and null never equals a non-null value.
        return a == null ? b == null : a.equals(b);
    }

    /** Total non-current devices of a known type. */
    public static int countOtherDevices(List<DeviceItem> devices) {
        int count = 0;
        for (DeviceItem device : devices) {
            // Unknown types are skipped, so the count covers only devices that buildRows can show.
            if (!device.current && isKnownGroup(device.type)) {
                count++;
            }
        }
        return count;
    }

    private static boolean isKnownGroup(String type) {
        for (String group : GROUPS) {
            if (group.equals(type)) return true;
        }
        return false;
    }

    /** Current first; then newest lastSeen first (compared as strings). */
    private static int compareDevices(DeviceItem left, DeviceItem right) {
        if (left.current != right.current) {
            // The current device sorts first. The others follow in descending string order of
            // lastSeen, so the larger string comes first.
            return left.current ? -1 : 1;
        }
        return DeviceItem.text(right.lastSeen).compareTo(DeviceItem.text(left.lastSeen));
    }

    /** Devices of the given type, sorted by {@link #compareDevices}. */
    private static List<DeviceItem> filterByType(List<DeviceItem> devices, String type) {
        List<DeviceItem> rows = new ArrayList<>();
        for (DeviceItem device : devices) {
            // Calling equals on the group name keeps a null device type from throwing.
            if (type.equals(device.type)) {
                rows.add(device);
            }
        }
        Collections.sort(rows, DeviceRows::compareDevices);
        return rows;
    }

    /** Builds the ordered display-row list for the given devices and limits. */
    public static List<Row> buildRows(List<DeviceItem> devices,
                                      DevicesResponse.Limits limits, boolean all) {
        List<Row> rows = new ArrayList<>();
        for (String group : GROUPS) {
            List<DeviceItem> groupItems = filterByType(devices, group);
            // limits.of gives the slot count for the type. With all set, the header carries -1 and
            // no placeholder rows are added.
            int limit = limits.of(group);
            rows.add(new HeaderRow(group, groupItems.size(), all ? -1 : limit));
            for (DeviceItem item : groupItems) {
                rows.add(new DeviceRow(item));
            }
            if (!all) {
                // Fills the remaining slots. Example: 1 app device with limit 3 adds app:1 and
                // app:2. When the count reaches or passes the limit, none are added.
                for (int i = groupItems.size(); i < limit; i++) {
                    rows.add(new PlaceholderRow(group, i));
                }
            }
            // The add row closes the tv section, which is the last group.
            if ("tv".equals(group)) {
                rows.add(new AddRow());
            }
        }
        return rows;
    }
}
