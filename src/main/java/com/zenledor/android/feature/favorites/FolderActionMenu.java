/*
 * Shows a bottom sheet titled with a folder's name and its item count, offering delete and move
 * actions for that folder. Each action closes the sheet first and then passes the folder to the
 * listener.
 */
package com.zenledor.android.feature.favorites;

import app.util.TextFormatter;

import android.app.Activity;
import android.view.View;

import com.zenledor.android.R;
import com.zenledor.android.network.model.favorites.FolderDto;

import ui.dialog.BottomSheetDialogBuilder;

/**
 * Bottom sheet with the actions for a single folder.
 */
abstract class FolderActionMenu {

    interface FolderActionListener {

        void onMove(FolderDto folder);

        void onDelete(FolderDto folder);
    }

    static void showFolderMenu(
            android.app.Activity activity,
            FolderDto folder,
            FolderActionListener listener) {
        BottomSheetDialogBuilder sheet = BottomSheetDialogBuilder.create(activity, folder.name);
        // With a count of zero the sheet shows the "no videos" text instead of "0 videos".
        String description = folder.count > 0
                ? activity.getString(R.string.favorites_videos_count, TextFormatter.formatCount(folder.count))
                : activity.getString(R.string.favorites_no_videos);
        // The builder returned by `setMessage` is the one used from here on, for inflating the
        // menu and for showing the sheet.
        BottomSheetDialogBuilder dialog = sheet.setMessage(description);

        View menu = dialog.inflateCustom(R.layout.bottom_sheet_folder_menu);
        menu.findViewById(R.id.menu_delete).setOnClickListener(v -> onDeleteClicked(dialog, listener, folder, v));
        menu.findViewById(R.id.menu_move).setOnClickListener(v -> onMoveClicked(dialog, listener, folder, v));

        dialog.show();
    }

    /**
     * Dismisses before calling the listener, so any dialog the listener opens is not stacked on
     * this sheet.
     */
    private static void onDeleteClicked(BottomSheetDialogBuilder dialog, FolderActionListener listener, FolderDto folder, View view) {
        dialog.dismiss();
        listener.onDelete(folder);
    }

    private static void onMoveClicked(BottomSheetDialogBuilder dialog, FolderActionListener listener, FolderDto folder, View view) {
        dialog.dismiss();
        listener.onMove(folder);
    }
}
