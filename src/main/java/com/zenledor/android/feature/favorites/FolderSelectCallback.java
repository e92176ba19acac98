/*
 * Handles the response to a folder deletion started from the folder menu. On success, it stores
 * the repository's new mutation count in the activity and switches the filter to "all"; errors are
 * shown through FolderResults.
 */
package com.zenledor.android.feature.favorites;

import app.network.ApiCallback;
import app.network.LoadError;

import com.zenledor.android.network.model.favorites.FolderResult;

import container.AppContainer;

import folders.FolderResults;
import folders.ListRow;

/**
 * Callback for the folder change request.
 */
class FolderSelectCallback extends ApiCallback<FolderResult> {
    private final FavoritesFolderActionListener listener;

    FolderSelectCallback(FavoritesFolderActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(FolderResult result) {
        // Storing the count keeps the activity's next onResume from refreshing a second time for
        // this change.
        int version = AppContainer.getInstance().getFavoritesFolderRepository().getMutationCount();
        FavoritesActivity.setLastVersion(listener.activity, version);
        ListRow viewModel = FavoritesActivity.getViewModel(listener.activity);
        viewModel.setFilter("all");
    }

    @Override
    public void onError(LoadError error) {
        FolderResults.showError(listener.activity, error);
    }
}
