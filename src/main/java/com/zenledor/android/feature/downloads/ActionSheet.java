package com.zenledor.android.feature.downloads;

import ui.dialog.BottomSheetDialogBuilder;

import com.zenledor.android.R;

import app.download2.DownloadEntity;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import java.util.List;

/** Bottom sheet with one icon and label row per action. */
abstract class ActionSheet {
    interface ActionCallback {
        void onAction(DownloadEntity d, DownloadActions.DownloadAction action);
    }

    /**
     * FOLDER has no case of its own and takes the default label.
     */
    private static int labelFor(DownloadActions.DownloadAction a) {
        switch (a) {
            case PLAY: return 2131886598;
            case VLC: return 2131886600;
            case MX: return 2131886599;
            case SHARE: return 2131886610;
            case RETRY: return 2131886604;
            case SCHEDULE: return 2131886585;
            case NOW: return 2131886590;
            case UNSCHEDULE: return 2131886587;
            case DELETE: return 2131886548;
            case DELETE_SEASON: return 2131886553;
            case PAUSE_SEASON: return 2131886593;
            case RESUME_SEASON: return 2131886603;
            default: return 2131886611;
        }
    }

    /**
     * VLC and MX share an icon, as do DELETE and DELETE_SEASON. RESUME_SEASON reuses the PLAY
     * icon, and FOLDER takes the default.
     */
    private static int iconFor(DownloadActions.DownloadAction a) {
        switch (a) {
            case PLAY: return 2131231365;
            case VLC:
            case MX: return 2131231363;
            case SHARE: return 2131231379;
            case RETRY: return 2131231372;
            case SCHEDULE: return 2131231249;
            case NOW: return 2131231265;
            case UNSCHEDULE: return 2131231251;
            case DELETE:
            case DELETE_SEASON: return 2131231406;
            case PAUSE_SEASON: return 2131231360;
            case RESUME_SEASON: return 2131231365;
            default: return 2131231282;
        }
    }

    /**
     * Rows follow the order from actionsFor. The status is read from the entity when the sheet
     * opens, so the offered actions do not change while it stays open.
     */
    static void show(Activity activity, DownloadEntity d, CharSequence title, ActionCallback callback) {
        BottomSheetDialogBuilder dialog = BottomSheetDialogBuilder
                .create(activity, DownloadRowState.titleLine(d))
                .setMessage(title);

        LayoutInflater inflater = dialog.getInflater();
        // Inflated with no parent, because it only becomes the sheet's content through
        // setCustomView below.
        LinearLayout rows = (LinearLayout) inflater.inflate(2131558769, null, false);

        for (DownloadActions.DownloadAction action : (List<DownloadActions.DownloadAction>) DownloadActions.actionsFor(d, DownloadController.statusOf(d))) {
            // Passing rows as parent with attachToRoot false gives the row LinearLayout params;
            // addView below then attaches it exactly once.
            View row = inflater.inflate(2131558562, rows, false);
            ImageView icon = (ImageView) row.findViewById(R.id.action_icon);
            TextView label = (TextView) row.findViewById(R.id.action_label);

            icon.setImageResource(iconFor(action));
            label.setText(labelFor(action));

            // Both delete actions get the same red on text and icon.
            if (action == DownloadActions.DownloadAction.DELETE || action == DownloadActions.DownloadAction.DELETE_SEASON) {
                int red = ContextCompat.getColor(activity, 2131099778);
                label.setTextColor(red);
                ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(red));
            }

            // The sheet is dismissed before the callback runs. The callback gets the entity
            // captured when the sheet opened, not a fresh copy.
            row.setOnClickListener(v -> {
                dialog.dismiss();
                callback.onAction(d, action);
            });

            rows.addView(row);
        }

        // Set only after every row has been added.
        dialog.setCustomView(rows);
        dialog.show();
    }
}
