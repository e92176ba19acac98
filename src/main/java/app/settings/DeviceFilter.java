package app.settings;

import com.zenledor.android.feature.devices.DeviceRows;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter for the devices list by row type.
 */
abstract class DeviceFilter {

    /**
     * Keeps only header and device rows.
     */
    static List
    filterDevices(List rows) {
        // Rows of any other type are dropped, and the kept rows stay in order. Every element must
        // be a DeviceRows.Row or the cast fails.
        List
                out = new ArrayList<>(rows.size());
        for (DeviceRows.Row row : (List<DeviceRows.Row>) rows) {
            if (row instanceof DeviceRows.HeaderRow
                    || row instanceof DeviceRows.DeviceRow) {
                out.add(row);
            }
        }
        return out;
    }
}
