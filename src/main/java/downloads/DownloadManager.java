/*
 * Wires the download part of a settings layout to DownloadSettings. start() sets titles and click
 * handlers once, and render() copies the stored values into the rows and switches. Each number
 * list, time dialog or switch writes through a Setter, then changed() reloads the download queue
 * and redraws, so the screen shows what was just stored. The folder picker's result comes back
 * through setImageUri, which passes the uri to FolderGrant together with the download manager.
 */
package downloads;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;

import app.settings2.DownloadSettings;
import app.ui.binding.DownloadSettingsBinding;
import app.util.TextFormatter;

import com.zenledor.android.R;
import com.zenledor.android.utils.ToastHelper;

import folder.FolderGrant;

import ui.dialog.SearchableListDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The download section of the settings screen: the download folder (picked with the system folder
 * picker through the given launcher), connections per download, parallel downloads, Wi-Fi only,
 * subtitles, and the time window for scheduled downloads. Every change is stored in
 * DownloadSettings and the download queue is re-read.
 */
public class DownloadManager {

    private final Activity activity;
    private final DownloadSettingsBinding views;
    private final DownloadSettings settings;
    /**
     * Named in full because this class has the same simple name; its queue is reloaded after every
     * change, and it is handed to FolderGrant.
     */
    private final app.api.DownloadManager manager;
    private final ActivityResultLauncher folderPicker;

    public DownloadManager(Activity activity, LinearLayout root, DownloadSettings settings,
                           app.api.DownloadManager manager, ActivityResultLauncher folderPicker) {
        this.activity = activity;
        this.views = DownloadSettingsBinding.bind(root);
        this.settings = settings;
        this.manager = manager;
        this.folderPicker = folderPicker;
    }

    /**
     * Must run once before the section is used: it sets the fixed titles and click handlers, then
     * render() fills in the stored values.
     */
    public void start() {
        views.titleText.setText(R.string.downloads_title);
        // Views of the shared layout that this section doesn't use.
        for (View unused : new View[]{views.iconOne, views.iconTwo, views.iconThree, views.iconFour,
                views.subtitleText, views.sectionText, views.rowFour, views.rowFive}) {
            unused.setVisibility(View.GONE);
        }
        views.rowOne.setTitle(activity.getString(R.string.downloads_storage_status));
        views.rowOne.setOnClickListener(v -> pickFolder());
        views.rowTwo.setTitle(activity.getString(R.string.settings_download_connections));
        // Connections range from 1 to 8 and parallel downloads from 1 to 3; the current stored
        // value goes to the dialog along with the list.
        views.rowTwo.setOnClickListener(v -> pickNumber(R.string.settings_download_connections, 1, 8,
                settings.getDownloadConnections(), settings::setDownloadConnections));
        views.rowThree.setTitle(activity.getString(R.string.settings_download_parallel));
        views.rowThree.setOnClickListener(v -> pickNumber(R.string.settings_download_parallel, 1, 3,
                settings.getDownloadConcurrency(), settings::setDownloadConcurrency));
        views.switchOne.setText(R.string.settings_download_wifi_only);
        views.switchTwo.setText(R.string.settings_download_subtitles);
        views.switchThree.setText(R.string.settings_download_schedule);
        views.rowSix.setTitle(activity.getString(R.string.settings_download_window_start));
        // Both ends of the window are stored as minutes since midnight, and each dialog opens at
        // the stored value.
        views.rowSix.setOnClickListener(v -> pickTime(settings.getDownloadWindowStart(), settings::setDownloadWindowStart));
        views.rowSeven.setTitle(activity.getString(R.string.settings_download_window_end));
        views.rowSeven.setOnClickListener(v -> pickTime(settings.getDownloadWindowEnd(), settings::setDownloadWindowEnd));
        render();
    }

    /** The folder picked in the system picker; it becomes the download folder when access is granted. */
    public void setImageUri(Uri uri) {
        // A null uri returns without touching settings or redrawing.
        if (uri == null) return;
        // When grant reports failure an error toast shows, but the section still redraws with
        // whatever folder is stored.
        if (!FolderGrant.grant(activity, manager, uri)) {
            new ToastHelper(activity).showError(activity.getString(R.string.downloads_storage_unavailable));
        }
        render();
    }

    /**
     * Runs after every change, so bindSwitch re-creates each switch listener on every redraw.
     */
    private void render() {
        views.rowOne.setSub(folderLabel(settings.getDownloadFolderUri()));
        views.rowTwo.setSub(TextFormatter.formatNumber(settings.getDownloadConnections()));
        views.rowThree.setSub(TextFormatter.formatNumber(settings.getDownloadConcurrency()));
        bindSwitch(views.switchOne, settings.isDownloadWifiOnly(), settings::setDownloadWifiOnly);
        bindSwitch(views.switchTwo, settings.isSubtitlesEnabled(), settings::setDownloadSubtitles);
        bindSwitch(views.switchThree, settings.isDownloadScheduleEnabled(), settings::setDownloadScheduleEnabled);
        // The window rows are hidden while scheduling is off, but their labels are still
        // refreshed, so they are current when the switch turns on.
        boolean scheduled = settings.isDownloadScheduleEnabled();
        views.rowSix.setVisibility(scheduled ? View.VISIBLE : View.GONE);
        views.rowSeven.setVisibility(scheduled ? View.VISIBLE : View.GONE);
        views.rowSix.setSub(timeLabel(settings.getDownloadWindowStart()));
        views.rowSeven.setSub(timeLabel(settings.getDownloadWindowEnd()));
    }

    /** Stores a change, re-reads the queue under the new settings and redraws the section. */
    private void changed() {
        // The setter has already stored the value when this runs, so the reload sees the new
        // setting.
        manager.reloadQueue();
        render();
    }

    private void bindSwitch(CompoundButton button, boolean checked, Setter<Boolean> setter) {
        // The listener is removed while the stored value is shown, so showing it stores nothing.
        button.setOnCheckedChangeListener(null);
        button.setChecked(checked);
        button.setOnCheckedChangeListener((b, isChecked) -> {
            setter.set(isChecked);
            changed();
        });
    }

    private void pickFolder() {
        // A device with no documents UI makes launch throw ActivityNotFoundException.
        try {
            folderPicker.launch(null);
        } catch (RuntimeException e) {
            new ToastHelper(activity).showError(activity.getString(R.string.downloads_storage_unavailable));
        }
    }

    private void pickNumber(int titleRes, int min, int max, int current, Setter<Integer> setter) {
        List<SearchableListDialog.Item> items = new ArrayList<>();
        // The loop is inclusive: min 1 and max 3 give three items with ids 1, 2 and 3.
        for (int i = min; i <= max; i++) {
            items.add(new SearchableListDialog.Item(i, TextFormatter.formatNumber(i)));
        }
        SearchableListDialog.show(activity, activity.getString(titleRes), items, current, item -> {
            // Each item's id is its own number, so the cast gives back a value between min and
            // max.
            setter.set((int) item.id);
            changed();
        });
    }

    private void pickTime(int minuteOfDay, Setter<Integer> setter) {
        new TimePickerDialog(activity, (picker, hour, minute) -> {
            // Picking 9:30 stores 9 * 60 + 30 = 570; reopening gives 570 / 60 = 9 and 570 % 60 =
            // 30, in 24-hour mode.
            setter.set(hour * 60 + minute);
            changed();
        }, minuteOfDay / 60, minuteOfDay % 60, true).show();
    }

    private String folderLabel(String treeUri) {
        // With no stored folder, the row shows the prompt to choose one.
        if (treeUri == null || treeUri.isEmpty()) {
            return activity.getString(R.string.downloads_storage_choose_folder);
        }
        // A tree document id reads "volume:path"; the path is what the user picked.
        String segment = Uri.parse(treeUri).getLastPathSegment();
        // Without a path segment the raw uri string is shown.
        if (segment == null) return treeUri;
        int colon = segment.indexOf(':');
        // Only the part after the first colon is kept when something follows it: vol:Movies gives
        // Movies, while vol: or a segment with no colon is shown whole.
        return colon >= 0 && colon < segment.length() - 1 ? segment.substring(colon + 1) : segment;
    }

    private static String timeLabel(int minuteOfDay) {
        // Locale.ROOT fixes ASCII digits and zero padding, so 570 becomes 09:30 before
        // localizeDigits runs.
        return TextFormatter.localizeDigits(String.format(Locale.ROOT, "%02d:%02d", minuteOfDay / 60, minuteOfDay % 60));
    }

    /**
     * Lets the pickers and switches store a value without knowing which DownloadSettings method
     * they call.
     */
    private interface Setter<T> {
        void set(T value);
    }
}
