/*
 * Asks the user to confirm removing a folder and reports, through a BooleanCallback, whether the
 * folder's videos should be moved. The message and the optional radio group depend on the folder's
 * video count.
 */
package com.zenledor.android.feature.favorites;

import callback.BooleanCallback;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.RadioGroup;

import app.ui2.DialogHelper;
import app.util.TextFormatter;

import com.zenledor.android.R;
import com.zenledor.android.network.model.favorites.FolderDto;

import folders.FolderLabels;

/**
 * Folder confirmation dialog.
 */
abstract class FolderDialogs {

    /**
     * Shows the confirmation dialog for one folder; the radio group appears only when the folder holds videos.
     */
    static void showFolderDialog(Activity activity, FolderDto folder, BooleanCallback onSelected) {
        // The move choice is offered only for a folder holding at least one video; for an empty
        // folder moveGroup is null and the dialog gets no extra view.
        RadioGroup moveGroup = folder.count > 0
                ? (RadioGroup) LayoutInflater.from(activity)
                .inflate(R.layout.view_radio_move, null, false)
                : null;

        int videoCount = folder.count;
        // A non-empty folder's message quotes its formatted video count, while an empty one's
        // quotes the folder name.
        String message = videoCount > 0
                ? activity.getString(R.string.remove_folder_message, TextFormatter.countText(videoCount))
                : activity.getString(R.string.folders_delete_empty_message, FolderLabels.format(folder.name));

        DialogHelper.showCustomDialog(activity,
                R.drawable.ic_folder,
                activity.getString(R.string.remove_folder_title, FolderLabels.format(folder.name)),
                message,
                moveGroup,
                R.string.remove_folder_confirm,
                () -> applyChoice(onSelected, moveGroup)
        );
    }

    private static void applyChoice(BooleanCallback onSelected, RadioGroup moveGroup) {
        // The result is true only when the group exists and folder_default is checked, so an empty
        // folder always reports false.
        boolean shouldMove = moveGroup != null
                && moveGroup.getCheckedRadioButtonId() == R.id.folder_default;
        onSelected.onResult(shouldMove);
    }

}
