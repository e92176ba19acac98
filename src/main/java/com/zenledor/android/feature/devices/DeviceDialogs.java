/*
 * Builds and shows a bottom sheet that lists devices as radio rows and hands the chosen device to
 * a listener when the confirm button is tapped. showDeviceChooser inflates the sheet and fills the
 * title from buildTitle. It adds one row per device, with meta text from describeDevice, then
 * wires the confirm and cancel buttons. The current choice lives in a one-element int array that
 * the row and confirm click handlers share. The first device starts selected, and an empty list
 * shows nothing.
 */
package com.zenledor.android.feature.devices;

import app.util.TextFormatter;

import ui.dialog.BottomSheetDialogBuilder;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenledor.android.R;
import com.zenledor.android.network.model.devices.DeviceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet for picking one device from a list and confirming an action on it.
 */
public abstract class DeviceDialogs {

    /** Receives the chosen device once the user confirms. */
    public interface DeviceChoiceListener {
        void onDeviceChosen(DeviceItem device);
    }

    /** Title text: the given or default title plus a device count line. */
    static String buildTitle(Activity activity, String type, @Nullable String titleOverride,
                             int deviceCount) {
        // A non-blank override wins and is trimmed. Otherwise the title depends on whether type is
        // exactly "tv". The count line always follows after a newline, for example the title, then
        // the formatted text for 3 devices.
        String baseTitle = titleOverride != null && !titleOverride.trim().isEmpty()
                ? titleOverride.trim()
                : activity.getString("tv".equals(type)
                        ? R.string.revoke_device_title_tv : R.string.revoke_device_title_other);
        return baseTitle + "\n" + activity.getString(R.string.device_choice_count,
                TextFormatter.formatCount(deviceCount));
    }

    /**
     * Stores the tapped index and checks only that row's radio. Each radio sits in its own
     * inflated row rather than one group, so exclusivity is kept here by hand.
     */
    private static void selectIndex(int[] selected, int index, List<RadioButton> radios, View ignored) {
        selected[0] = index;
        for (int i = 0; i < radios.size(); i++) {
            radios.get(i).setChecked(i == index);
        }
    }

    /**
     * Dismisses first, then reports the device at the stored index. selected[0] starts at 0, so
     * confirming without tapping picks the first device.
     */
    private static void confirmSelection(BottomSheetDialogBuilder dialog, DeviceChoiceListener listener,
                                         List<DeviceItem> devices, int[] selected, View ignored) {
        dialog.dismiss();
        listener.onDeviceChosen(devices.get(selected[0]));
    }

    private static void dismissDialog(BottomSheetDialogBuilder dialog, View ignored) {
        dialog.dismiss();
    }

    public static void show(Activity activity, String type, List<DeviceItem> devices,
                            int actionRes, DeviceChoiceListener listener) {
        showDeviceChooser(activity, type, devices, null, actionRes, listener);
    }

    /** Same device chooser with an optional title override. */
    public static void showDeviceChooser(Activity activity, String type, List<DeviceItem> devices,
                                         @Nullable String titleOverride,
                                         int actionRes, DeviceChoiceListener listener) {
        // With no devices there is nothing to choose, and index 0 would be out of range on
        // confirm, so no sheet is shown.
        if (devices.isEmpty()) return;

        // The builder's own title comes from titleFor, while the custom title view below gets the
        // longer text with the device count.
        BottomSheetDialogBuilder builder = BottomSheetDialogBuilder.create(activity,
                activity.getString(titleFor(type)));

        View content = builder.inflateCustom(R.layout.dialog_choose_device);
        TextView titleView = content.findViewById(R.id.chooseDeviceTitle);
        titleView.setText(buildTitle(activity, type, titleOverride, devices.size()));
        ViewGroup list = content.findViewById(R.id.chooseDeviceList);

        List<RadioButton> radios = new ArrayList<>();
        // An array so the click lambdas can share and update the choice; a plain local int could
        // not be reassigned from inside them.
        int[] selected = {0};
        // One timestamp for all rows, so every last-seen text is measured from the same moment.
        long now = System.currentTimeMillis();
        for (int i = 0; i < devices.size(); i++) {
            DeviceItem device = devices.get(i);
            View row = builder.getInflater().inflate(R.layout.item_choose_device, list, false);
            RadioButton radio = row.findViewById(R.id.chooseDeviceRadio);
            TextView name = row.findViewById(R.id.chooseDeviceName);
            TextView meta = row.findViewById(R.id.chooseDeviceMeta);
            name.setText(DeviceItem.text(device.name));
            meta.setText(describeDevice(activity, device, now));
            radio.setChecked(i == 0); // first device pre-selected
            radios.add(radio);
            // A final copy of the loop counter, captured by the row's click lambda.
            final int index = i;
            row.setOnClickListener(v -> selectIndex(selected, index, radios, v));
            list.addView(row);
        }

        View buttons = builder.inflateBottom(R.layout.dialog_choose_device_buttons);
        TextView confirm = buttons.findViewById(R.id.chooseDeviceConfirm);
        // actionRes is a string resource id used as the confirm button's label.
        confirm.setText(actionRes);
        confirm.setOnClickListener(v -> confirmSelection(builder, listener, devices, selected, v));
        buttons.findViewById(R.id.chooseDeviceCancel).setOnClickListener(v -> dismissDialog(builder, v));

        builder.show();
    }

    /** Sheet title for the device type. */
    static int titleFor(String type) {
        return "tv".equals(type)
                ? R.string.my_devices_title_tv : R.string.my_devices_title_app_web;
    }

    /** Last-seen text followed by the device's location and detail. */
    static String describeDevice(Activity activity, DeviceItem device, long now) {
        // LastSeenFormatter returns a string resource and an optional argument. The formatted
        // overload is used only when formatArg is non-null.
        LastSeenFormatter.LastSeenText lastSeen = LastSeenFormatter.describeLastSeen(now, device.lastSeen);
        String lastSeenText = lastSeen.formatArg == null
                ? activity.getString(lastSeen.stringRes)
                : activity.getString(lastSeen.stringRes, lastSeen.formatArg);
        return joinNonEmpty(lastSeenText, device.location, device.detail);
    }

    /**
     * Joins the non-empty values among first, location and detail with " · ". Nulls and empty
     * strings are skipped, so no separator is doubled or left dangling. Example: ("seen now",
     * null, "Phone") gives "seen now · Phone". Location and detail pass through DeviceItem.text
     * first.
     */
    static String joinNonEmpty(String first, @Nullable String location, @Nullable String detail) {
        StringBuilder joined = new StringBuilder();
        String[] parts = {first, DeviceItem.text(location), DeviceItem.text(detail)};
        for (int i = 0; i < 3; i++) {
            String value = parts[i];
            if (value != null && !value.isEmpty()) {
                if (joined.length() > 0) {
                    joined.append(" · ");
                }
                joined.append(value);
            }
        }
        return joined.toString();
    }
}
