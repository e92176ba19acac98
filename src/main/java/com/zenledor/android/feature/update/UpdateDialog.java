/*
 * Shows a two-button dialog. The positive button runs the openSettings action the caller passes
 * in; the negative button only dismisses.
 */
package com.zenledor.android.feature.update;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenledor.android.R;

/**
 * Explains, before the system settings open, why installing the update needs the permission to
 * install unknown apps.
 */
final class UpdateDialog {

    private UpdateDialog() {
    }

    static void show(AppCompatActivity activity, Runnable openSettings) {
        // A finishing activity gets no dialog; the call then does nothing, and openSettings never
        // runs.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_permission_title)
                .setMessage(R.string.update_permission_message)
                .setPositiveButton(R.string.update_permission_allow, (dialog, which) -> openSettings.run())
                .setNegativeButton(R.string.update_later, null)
                .show();
    }
}
