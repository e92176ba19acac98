package com.zenledor.android.feature.favorites;

import com.zenledor.android.network.model.favorites.FolderDto;

import container.AppContainer;

import folders.FolderPrompts;

/**
 * Folder-action callbacks for one activity.
 */
class FavoritesFolderActionListener implements FolderActionMenu.FolderActionListener {

    /**
     * Package-visible so FolderSelectCallback can reach the activity.
     */
    final FavoritesActivity activity;

    FavoritesFolderActionListener(FavoritesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMove(FolderDto folder) {
        // The dialog's choice is the move flag: deleteFolder deletes the videos only when they are not moved.
        FolderDialogs.showFolderDialog(activity, folder,
                move -> updateFavorite(folder, move));
    }

    @Override
    public void onDelete(FolderDto folder) {
        // The confirmed folder is handed to ignoreFolder, which does nothing with it.
        FolderPrompts.confirmDelete(activity, folder,
                result -> ignoreFolder(result));
    }

    private void updateFavorite(FolderDto folder, Boolean move) {
        AppContainer.getInstance().getFavoritesFolderRepository().deleteFolder(folder.id, !move,
                new FolderSelectCallback(this));
    }

    private static void ignoreFolder(FolderDto __) {
        // No follow-up needed.
    }

}
