/*
 * Builds and shows a bottom-sheet menu for one download. show asks DownloadActions for the actions
 * that fit the download's parsed status and inflates one icon-and-label row per action, in that
 * order. A tap dismisses the sheet and then passes the download and action to the caller's
 * ActionCallback. labelFor and iconFor map each action to its string and drawable, and the two
 * delete actions are tinted with the error color.
 */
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
    /**
     * Receives the download the sheet was opened for together with the chosen action; it is called
     * only after the sheet has been dismissed.
     */
    interface ActionCallback {
        void onAction(DownloadEntity d, DownloadActions.DownloadAction action);
    }

    /**
     * FOLDER has no case of its own and falls to default, which yields the open-folder label; an
     * action added to the enum without a case would get that label too.
     */
    private static int labelFor(DownloadActions.DownloadAction a) {
        switch (a) {
            case PLAY: return R.string.download_action_play_in_app;
            case VLC: return R.string.download_action_play_vlc;
            case MX: return R.string.download_action_play_mx;
            case SHARE: return R.string.download_action_share;
            case RETRY: return R.string.download_action_retry;
            case SCHEDULE: return R.string.download_action_schedule;
            case NOW: return R.string.download_action_now;
            case UNSCHEDULE: return R.string.download_action_unschedule;
            case DELETE: return R.string.download_action_delete;
            case DELETE_SEASON: return R.string.download_action_delete_season;
            case PAUSE_SEASON: return R.string.download_action_pause_season;
            case RESUME_SEASON: return R.string.download_action_resume_season;
            default: return R.string.download_action_open_folder;
        }
    }

    /**
     * Several actions share a drawable: VLC and MX use the external-player icon, DELETE and
     * DELETE_SEASON the delete icon, and RESUME_SEASON reuses the play icon; FOLDER falls to the
     * default folder icon.
     */
    private static int iconFor(DownloadActions.DownloadAction a) {
        switch (a) {
            case PLAY: return R.drawable.ic_play_0285;
            case VLC:
            case MX: return R.drawable.ic_external_player;
            case SHARE: return R.drawable.ic_share;
            case RETRY: return R.drawable.ic_retry;
            case SCHEDULE: return R.drawable.ic_schedule;
            case NOW: return R.drawable.ic_start_now;
            case UNSCHEDULE: return R.drawable.ic_unschedule;
            case DELETE:
            case DELETE_SEASON: return R.drawable.ic_delete_02ae;
            case PAUSE_SEASON: return R.drawable.ic_pause_0280;
            case RESUME_SEASON: return R.drawable.ic_play_0285;
            default: return R.drawable.ic_folder_0232;
        }
    }

    static void show(Activity activity, DownloadEntity d, CharSequence title, ActionCallback callback) {
        BottomSheetDialogBuilder dialog = BottomSheetDialogBuilder
                .create(activity, DownloadRowState.titleLine(d))
                .setMessage(title);

        LayoutInflater inflater = dialog.getInflater();
        // The container is inflated without a parent because it is handed to the dialog later
        // through setCustomView.
        LinearLayout rows = (LinearLayout) inflater.inflate(R.layout.action_sheet_0171, null, false);

        // Rows follow the list order from actionsFor; for example a DONE part with a non-zero
        // batchId gets nine rows: play, VLC, MX, share, pause season, resume season, folder,
        // delete season and delete, the last two in red.
        for (DownloadActions.DownloadAction action : (List<DownloadActions.DownloadAction>) DownloadActions.actionsFor(d, DownloadController.statusOf(d))) {
            // Passing rows as parent with attachToRoot false gives the row layout params from the
            // container, while the row is attached explicitly by addView below.
            View row = inflater.inflate(R.layout.action_sheet, rows, false);
            ImageView icon = row.findViewById(R.id.action_icon);
            TextView label = row.findViewById(R.id.action_label);

            icon.setImageResource(iconFor(action));
            label.setText(labelFor(action));

            if (action == DownloadActions.DownloadAction.DELETE || action == DownloadActions.DownloadAction.DELETE_SEASON) {
                int red = ContextCompat.getColor(activity, R.color.status_error);
                label.setTextColor(red);
                ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(red));
            }

            // The sheet is dismissed before the callback runs, so the callback can open another
            // screen or dialog without this sheet still showing.
            row.setOnClickListener(v -> {
                dialog.dismiss();
                callback.onAction(d, action);
            });

            rows.addView(row);
        }

        dialog.setCustomView(rows);
        dialog.show();
    }
}
