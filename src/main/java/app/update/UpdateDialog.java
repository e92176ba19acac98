/*
 * Builds a text view that lists a version's notes as bullet lines and shows it in an alert dialog
 * titled with the version name. The object keeps the text and the view, so bindUpdate can later
 * append the gift lines and refresh the display. show returns the object even when the activity is
 * finishing and no dialog is shown; bindUpdate then only updates a view that is not displayed.
 */
package app.update;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.TextFormatter;

import com.zenledor.android.R;
import com.zenledor.android.network.model.update.UpdateVersion;

/**
 * The "what's new" dialog of a version: its name and notes. A gift claimed for the update is
 * added to it once the claim returns (bindUpdate).
 */
public final class UpdateDialog {

    private final Activity activity;
    private final TextView body;
    private final StringBuilder text = new StringBuilder();

    private UpdateDialog(Activity activity, UpdateVersion version) {
        this.activity = activity;
        for (String note : version.getNotes()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append("• ").append(note);
        }
        // 24 dp in pixels, for example 48 px at density 2.0; the top gets half of it and the
        // bottom none.
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        body = new TextView(activity);
        body.setPadding(pad, pad / 2, pad, 0);
        body.setText(text);
    }

    public static UpdateDialog show(Activity activity, UpdateVersion version) {
        UpdateDialog dialog = new UpdateDialog(activity, version);
        // Falls back to the numeric version code when the server sent no name.
        String name = version.name == null ? String.valueOf(version.code) : version.name;
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.update_whats_new_title, TextFormatter.formatText(name)))
                    .setView(dialog.body)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        return dialog;
    }

    /** Adds the claimed gift: its days and, when given, the plan's new end date. */
    public void bindUpdate(int days, String planExpireAt) {
        // A blank line separates the gift from the notes; with no notes, the gift text starts at
        // the top.
        if (text.length() > 0) {
            text.append("\n\n");
        }
        text.append(activity.getString(R.string.update_gift_success, TextFormatter.versionLabel(days)));
        if (planExpireAt != null && !planExpireAt.isEmpty()) {
            text.append('\n').append(activity.getString(R.string.update_gift_until, TextFormatter.formatDate(planExpireAt)));
        }
        body.setText(text);
    }
}
