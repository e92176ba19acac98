/*
 * Shows the create-folder and delete-folder dialogs and sends the confirmed action to the app's
 * FavoritesFolderRepository. Both flows end the same way: success passes a FolderDto to the
 * caller's FolderCallback, and failure goes to FolderResults.showError as a toast. Creation hands
 * back the folder the server returned, while deletion hands back the FolderDto the caller passed
 * in, since the delete response is not read.
 */
package folders;

import android.app.Activity;
import android.text.InputFilter;
import android.widget.EditText;

import app.network.ApiCallback;
import app.network.LoadError;
import app.ui2.DialogHelper;
import app.util.TextFormatter;

import com.zenledor.android.R;
import com.zenledor.android.network.model.favorites.FolderDto;
import com.zenledor.android.network.model.favorites.FolderResult;

import container.AppContainer;

/**
 * Dialogs that create or delete a favorites folder through FavoritesFolderRepository.
 */
public final class FolderPrompts {

    /** Receives the folder the change was made to. */
    public interface FolderCallback {
        void onFolder(FolderDto folder);
    }

    private FolderPrompts() {
    }

    /**
     * Asks for a name and creates the folder; a blank name sends nothing. The new folder goes to
     * callback, errors are shown.
     */
    public static void createFolder(Activity activity, FolderCallback callback) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(R.string.folder_name_hint);
        // The 40-character cap applies only while typing; the confirm action trims the text but
        // does not check its length again.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        DialogHelper.showCustomDialog(activity,
                R.drawable.ic_folder,
                activity.getString(R.string.folder_add_label),
                activity.getString(R.string.folder_name_hint),
                input,
                R.string.folder_create_confirm,
                () -> {
                    String name = input.getText().toString().trim();
                    // Whitespace-only input trims to empty and sends no request.
                    if (name.isEmpty()) return;
                    AppContainer.getInstance().getFavoritesFolderRepository()
                            .createFolder(name, folderCallback(activity, callback));
                });
    }

    /**
     * Confirms, then deletes the folder together with its favorites; the deleted folder goes to
     * callback.
     */
    public static void confirmDelete(Activity activity, FolderDto folder, FolderCallback callback) {
        // An empty folder gets a message naming it; a non-empty one states how many favorites will
        // go with it.
        String message = folder.count > 0
                ? activity.getString(R.string.remove_folder_message, TextFormatter.countText(folder.count))
                : activity.getString(R.string.folders_delete_empty_message, FolderLabels.format(folder.name));
        DialogHelper.showCustomDialog(activity,
                R.drawable.ic_folder,
                activity.getString(R.string.remove_folder_title, FolderLabels.format(folder.name)),
                message,
                null,
                R.string.remove_folder_confirm,
                () -> AppContainer.getInstance().getFavoritesFolderRepository()
                        .deleteFolder(folder.id, true, new ApiCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                // This is the caller's own object, so its fields still show the
                                // folder as it was before the delete.
                                callback.onFolder(folder);
                            }

                            @Override
                            public void onError(LoadError error) {
                                FolderResults.showError(activity, error);
                            }
                        }));
    }

    private static ApiCallback folderCallback(Activity activity, FolderCallback callback) {
        return new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                // The result is cast to FolderResult; a response without a folder calls neither
                // the callback nor the error path, so the user sees nothing.
                FolderDto folder = ((FolderResult) result).folder;
                if (folder != null) callback.onFolder(folder);
            }

            @Override
            public void onError(LoadError error) {
                FolderResults.showError(activity, error);
            }
        };
    }
}
