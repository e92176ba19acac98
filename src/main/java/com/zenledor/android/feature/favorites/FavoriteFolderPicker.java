/*
 * Shows a bottom sheet that lets the user save an item to a favorites folder, move it to another
 * folder, or remove it from favorites. `show` builds the sheet and starts `fetchData`, which runs
 * two repository calls side by side: one for the item's favorite state and one for the folder
 * list. Their results meet in a `PendingLoad`, and `renderContent` builds the rows only once both
 * have arrived. A row click goes through `selectFolder`, and the footer button goes through
 * `loadFavorite`. Both share the `loading` flag, so only one write request can run at a time. On
 * success the sheet closes and reports a `DownloadStatus` to the listener.
 */
package com.zenledor.android.feature.favorites;

import app.api.FavoritesFolderRepository;
import app.network.ApiCallback;
import app.network.LoadError;
import app.ui2.TextDrawables;
import app.util.TextFormatter;

import push.PushPermissionPrompt;

import ui.dialog.BottomSheetDialogBuilder;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenledor.android.R;
import com.zenledor.android.core.analytics.AnalyticsEvents;
import com.zenledor.android.network.model.FavoriteModel;
import com.zenledor.android.network.model.favorites.FolderDto;
import com.zenledor.android.network.model.favorites.FolderListResponse;

import support.DownloadStatus;
import folders.FolderResults;
import folders.FolderPrompts;
import folders.FolderLabels;

import container.AppContainer;

public final class FavoriteFolderPicker {

    public interface SelectionListener {
        void onResult(DownloadStatus result);
    }

    private final Activity activity;
    private final String itemId;
    private final String title;
    private final SelectionListener listener;
    /**
     * Taken from the shared container when the picker is built, so every picker uses the same
     * repository instance.
     */
    private final FavoritesFolderRepository repository =
            AppContainer.getInstance().getFavoritesFolderRepository();
    private final BottomSheetDialogBuilder dialog;

    /**
     * Set only by `PendingLoad.tryDeliver`; `renderContent` does nothing while this or
     * `folderList` is still null.
     */
    private FavoriteModel favorite;
    private FolderListResponse folderList;
    private boolean dismissed;
    /**
     * Raised by each `fetchData` call, so a `PendingLoad` holding an older number knows its
     * results are outdated and drops them.
     */
    private int requestId;
    /**
     * True while an add or remove request is running. Row clicks, the create button and the footer
     * button are ignored until the request fails; after a success the sheet is simply dismissed.
     */
    private boolean loading;
    private final View loadingView;
    private final View listContainer;
    private final LinearLayout folderContainer;
    /**
     * Created lazily the first time the item is shown as saved, then only hidden or shown on later
     * renders.
     */
    private View footerView;

    public static void show(
            Activity activity,
            String itemId,
            String title,
            SelectionListener listener) {
        FavoriteFolderPicker picker = new FavoriteFolderPicker(activity, itemId, title, listener);
        picker.dialog.show();
        // Shows errors on this first load, so a failure closes the sheet instead of leaving it
        // stuck on the loading view.
        picker.fetchData(false, true);
    }

    private FavoriteFolderPicker(
            Activity activity,
            String itemId,
            String title,
            SelectionListener listener) {
        this.activity = activity;
        this.itemId = itemId;
        // Normalised so that `selectionTitle` can test `isEmpty()` without a null check.
        this.title = title != null ? title : "";
        this.listener = listener;
        dialog = BottomSheetDialogBuilder.create(
                activity,
                activity.getString(R.string.favorites_sheet_title));

        View content = dialog.inflateCustom(R.layout.bottom_sheet_favorite_folder);
        loadingView = content.findViewById(R.id.loadingContainer);
        listContainer = content.findViewById(R.id.listContainer);
        folderContainer = content.findViewById(R.id.folderContainer);
        content.findViewById(R.id.createFolderButton).setOnClickListener(v -> onCreateFolderClicked(activity, v));

        dialog.setMessage(selectionTitle());
        dialog.setDismissListener(() -> onDismissed());
    }

    private String selectionTitle() {
        return title.isEmpty()
                ? activity.getString(R.string.favorites_sheet_select_folder_generic)
                : activity.getString(R.string.favorites_sheet_select_folder_message, FolderLabels.format(title));
    }

    /**
     * `refresh` is passed to the folder load; `showErrors` decides whether a failed load shows an
     * error and closes the sheet or fails silently.
     */
    private void fetchData(boolean refresh, boolean showErrors) {
        PendingLoad pending = new PendingLoad(++requestId, showErrors);
        // The two requests may finish in any order. Each one stores its result and calls
        // `tryDeliver`, which renders only after the second result has arrived.
        repository.verifyFavoriteList(itemId, new ApiCallback() {

            @Override
            public void onSuccess(Object result) { handleFavorite((FavoriteModel) result); }

            public void handleFavorite(FavoriteModel result) {
                pending.favorite = result;
                pending.tryDeliver();
            }

            @Override
            public void onError(LoadError error) {
                pending.onError(error);
            }
        });
        repository.loadFolders(refresh, new ApiCallback() {

            @Override
            public void onSuccess(Object result) { handleFolderList((FolderListResponse) result); }

            public void handleFolderList(FolderListResponse result) {
                pending.folderList = result;
                pending.tryDeliver();
            }

            @Override
            public void onError(LoadError error) {
                pending.onError(error);
            }
        });
    }

    private void onFolderSelected(FolderDto result) {
        selectFolder(result.id, result.name);
    }

    private void onCreateFolderClicked(Activity activity, View v) {
        if (loading) return;
        // The folder returned by the create prompt is selected straight away, so creating a folder
        // also saves the item into it.
        FolderPrompts.createFolder(activity, result -> onFolderSelected(result));
    }

    private void onNoneSelected(View v) {
        selectFolder(null, null);
    }

    private void onFolderClicked(FolderDto result, View v) {
        selectFolder(result.id, result.name);
    }

    private void onManageClicked(View v) {
        loadFavorite();
    }

    private void onDismissed() {
        dismissed = true;
    }

    private void renderContent() {
        if (favorite == null || folderList == null) return;

        boolean saved = isFavoriteSaved();
        // A null folder id for a saved item means it sits in no folder, which marks the "no
        // folder" row as active.
        Integer favoriteFolderId = saved ? favorite.getFolderId() : null;
        // Kept as the "none" text unless a folder in the list matches the saved folder id, so the
        // message still reads sensibly when the id matches nothing.
        String activeFolderName = activity.getString(R.string.favorites_folder_none);

        // Rows are rebuilt from scratch on every render, so a later refresh does not add them
        // twice.
        folderContainer.removeAllViews();

        String noFolderLabel = activity.getString(R.string.favorites_no_folder);
        int noFolderCount = folderList.noneCount();
        addRow(R.drawable.ic_folder_secondary_24, noFolderLabel, noFolderCount,
                saved && favoriteFolderId == null, v -> onNoneSelected(v));

        for (FolderDto folder : folderList.folders()) {
            boolean active = saved && favoriteFolderId != null && favoriteFolderId == folder.id;
            if (active) activeFolderName = folder.name;

            addRow(R.drawable.ic_folder_primary_24, folder.name, folder.count,
                    active, v -> onFolderClicked(folder, v));
        }

        dialog.setMessage(saved
                ? activity.getString(R.string.favorites_sheet_saved_in_message, FolderLabels.format(activeFolderName))
                : selectionTitle());

        // The footer is added only once the item is saved, because it offers removal from
        // favorites.
        if (saved && footerView == null) {
            footerView = dialog.inflateBottom(R.layout.bottom_sheet_favorite_action);
            footerView.findViewById(R.id.manageFavoriteButton).setOnClickListener(v -> onManageClicked(v));
            TextDrawables.setStartDrawable(
                    footerView.findViewById(R.id.manageFavoriteLabel),
                    R.drawable.ic_unfavorite_danger_24,
                    16,
                    R.color.favoritesDestructive);
        }
        if (footerView != null) {
            footerView.setVisibility(saved ? View.VISIBLE : View.GONE);
        }

        loadingView.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);
        // Called after the list becomes visible so the height check runs on the new content.
        postResize();
    }

    private boolean isFavoriteSaved() {
        // The item counts as saved only when the favorite check reported success, not merely when
        // a response exists.
        return favorite != null && favorite.isSuccess();
    }

    /**
     * A null `folderId` stands for "no folder".
     */
    private void selectFolder(Integer folderId, String folderName) {
        if (loading) return;

        boolean wasFavorite = isFavoriteSaved();
        Integer currentFolderId = wasFavorite ? favorite.getFolderId() : null;
        // Choosing the folder the item is already in sends no request. For example, if the item is
        // saved with folder id 7 and row 7 is tapped, or it is saved with no folder and "no
        // folder" is tapped, the sheet just closes.
        if (wasFavorite && (folderId == null ? currentFolderId == null : folderId.equals(currentFolderId))) {
            dialog.dismiss();
            return;
        }

        loading = true;

        repository.addToFavorite(itemId, folderId, new ApiCallback() {

            @Override
            public void onSuccess(Object result) { handleAdded((FavoriteModel) result); }

            public void handleAdded(FavoriteModel result) {
                // Analytics and the push prompt fire only when the item was not a favorite before,
                // so a move between folders counts as neither.
                if (!wasFavorite) AnalyticsEvents.trackFavorite(itemId, true);
                dialog.dismiss();
                // The folder id comes from the server response, while the name comes from the
                // tapped row.
                listener.onResult(DownloadStatus.saved(wasFavorite, result.getFolderId(), folderName));
                if (!wasFavorite) PushPermissionPrompt.maybeShowPrompt(activity);
            }

            @Override
            public void onError(LoadError error) {
                loading = false;
                if (dismissed || activity.isFinishing()) return;
                FolderResults.showError(activity, error);
                // After a failed save the state is reloaded with refresh on and errors hidden, so
                // the rows match the server again without showing a second error or closing the
                // sheet.
                fetchData(true, false);
            }
        });
    }

    private void loadFavorite() {
        if (loading) return;
        loading = true;

        // Removes the item from favorites; on success the sheet closes and the listener gets a
        // removed status.
        repository.removeFromFavorite(itemId, new ApiCallback() {

            @Override
            public void onSuccess(Object result) { handleRemoved((FavoriteModel) result); }

            public void handleRemoved(FavoriteModel result) {
                AnalyticsEvents.trackFavorite(itemId, false);
                dialog.dismiss();
                listener.onResult(DownloadStatus.removed());
            }

            @Override
            public void onError(LoadError error) {
                loading = false;
                if (dismissed || activity.isFinishing()) return;
                FolderResults.showError(activity, error);
            }
        });
    }

    private void addRow(int iconRes, String label, int count, boolean active, View.OnClickListener click) {
        LayoutInflater inflater = LayoutInflater.from(folderContainer.getContext());
        View row = inflater.inflate(R.layout.item_favorite_folder_row, folderContainer, false);
        ImageView icon = row.findViewById(R.id.folderIcon);
        icon.setImageResource(iconRes);
        TextView labelView = row.findViewById(R.id.folderLabel);
        labelView.setText(label);
        if (active) {
            labelView.setTextColor(ContextCompat.getColor(activity, R.color.textPrimary));
            // Keeps the current typeface and adds bold, so the row layout's font family stays in
            // place.
            labelView.setTypeface(labelView.getTypeface(), Typeface.BOLD);
        }
        TextView countView = row.findViewById(R.id.folderCount);
        countView.setText(count > 0
                ? activity.getString(R.string.favorites_videos_count, TextFormatter.formatCount(count))
                : activity.getString(R.string.favorites_no_videos));
        // `INVISIBLE` rather than `GONE` keeps the check mark's space, so labels stay lined up
        // across rows.
        row.findViewById(R.id.checkIcon).setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        row.setOnClickListener(click);

        // A 1-pixel divider goes before every row except the first, so dividers appear only
        // between rows.
        if (folderContainer.getChildCount() > 0) {
            View divider = new View(folderContainer.getContext());
            divider.setBackgroundColor(ContextCompat.getColor(activity, R.color.divider));
            folderContainer.addView(divider, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1));
        }
        folderContainer.addView(row);
    }

    private void postResize() {
        // Caps the list at 55% of the screen height; on a 2000-pixel-tall display that gives 1100
        // pixels.
        int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.55f);
        // Posted so the height is read after the new rows have been laid out; read any sooner, it
        // would still be the old height.
        listContainer.post(() -> clampHeight(maxHeight));
    }

    private void clampHeight(int maxHeight) {
        // Only shrinks the list; a list already within the limit keeps its own height.
        if (listContainer.getHeight() <= maxHeight) return;
        ViewGroup.LayoutParams params = listContainer.getLayoutParams();
        params.height = maxHeight;
        listContainer.setLayoutParams(params);
    }

    /**
     * Collects the favorite state and folder list of one load; results of an outdated load are ignored.
     */
    private final class PendingLoad {
        FavoriteModel favorite;
        FolderListResponse folderList;
        private final int requestId;
        private final boolean showErrors;
        /**
         * Set on the first error only. A later error or a late success from the same load is then
         * ignored, so the error is shown at most once.
         */
        private boolean completed;

        PendingLoad(int requestId, boolean showErrors) {
            this.requestId = requestId;
            this.showErrors = showErrors;
        }

        private boolean isStale() {
            // A load becomes outdated once the sheet is dismissed, a newer `fetchData` has
            // started, or the activity is finishing or destroyed.
            return dismissed
                    || requestId != FavoriteFolderPicker.this.requestId
                    || activity.isFinishing()
                    || activity.isDestroyed();
        }

        void onError(LoadError error) {
            if (isStale() || completed) return;
            completed = true;
            if (showErrors) {
                FolderResults.showError(activity, error);
                dialog.dismiss();
            }
        }

        void tryDeliver() {
            // Both results must be present, so whichever callback arrives first only stores its
            // value and returns.
            if (isStale() || completed || favorite == null || folderList == null) return;
            FavoriteFolderPicker.this.favorite = favorite;
            FavoriteFolderPicker.this.folderList = folderList;
            renderContent();
        }
    }
}
