/*
 * Holds a flat list of device-screen rows and shows them in a RecyclerView with two view types: 0
 * for DeviceRows.HeaderRow and 1 for every other row. setDevices replaces the whole list, records
 * the replacement time and triggers a full rebind. Binding delegates to the feature module's
 * static bindHeader and bindDevice helpers, and every device row is passed that same timestamp.
 * The two holder classes carry no state; they only tell the layouts apart in onBindViewHolder.
 */
package app.settings;

import com.zenledor.android.R;

import com.zenledor.android.feature.devices.DeviceRows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for the devices list of header and device rows.
 */
final class DeviceAdapter
        extends RecyclerView.Adapter<RecyclerView
        .ViewHolder> {

    private final List
            items =
            new ArrayList<>();
    /**
     * This is the time of the last list replacement. It is passed to bindDevice for every device
     * row and reset on each setDevices call.
     */
    private long lastUpdated = System.currentTimeMillis();

    void setDevices(List rows) {
        // Rows are copied into the adapter's own list rather than keeping the caller's reference.
        // An empty input clears the screen, and notifyDataSetChanged rebinds every row with no
        // diffing.
        items.clear();
        items.addAll(rows);
        lastUpdated = System.currentTimeMillis();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any non-header row maps to type 1, and onBindViewHolder then casts it to DeviceRow. So
        // only header and device rows may be passed in, which DeviceFilter guarantees for
        // DevicesFragment.
        return items.get(position) instanceof DeviceRows.HeaderRow
                ? 0
                : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        LayoutInflater
                inflater =
                LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new HeaderHolder(inflater.inflate(
                    R.layout.item_settings_header, parent, false));
        }
        return new DeviceHolder(inflater.inflate(
                R.layout.item_device, parent, false));
    }

    @Override
    public void onBindViewHolder(
            RecyclerView.ViewHolder holder, int position) {
        DeviceRows.Row
                item = (DeviceRows.Row) items.get(position);
        if (holder instanceof HeaderHolder) {
            com.zenledor.android.feature.devices
                    .DeviceAdapter.bindHeader(holder.itemView, (DeviceRows.HeaderRow) item);
        } else {
            com.zenledor.android.feature.devices
                    .DeviceAdapter.bindDevice(holder.itemView,
                    ((DeviceRows.DeviceRow) item).device,
                    lastUpdated);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static final class HeaderHolder
            extends RecyclerView.ViewHolder {
        HeaderHolder(View v) {
            super(v);
        }
    }

    private static final class DeviceHolder
            extends RecyclerView.ViewHolder {
        DeviceHolder(View v) {
            super(v);
        }
    }
}
