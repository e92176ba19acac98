/*
 * Shows the outcome of favorite and folder changes: a long snackbar with a change action for
 * saves, moves and removals, and a long toast for errors. Both return early while the activity is
 * finishing, so nothing appears over a closing screen.
 */
package folders;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.zenledor.android.R;

import app.network.LoadError;

import support.DownloadStatus;

/**
 * Tells the user how a favorite or folder change ended.
 */
public final class FolderResults {

    private FolderResults() {
    }

    /**
     * Saved, moved or removed, with an action that opens the choice again (retry).
     */
    public static void showResult(Activity activity, DownloadStatus status, Runnable retry) {
        if (activity.isFinishing()) return;
        // A favorite filed in no folder is named with the quoted "no folder" string instead.
        String folder = FolderLabels.format(status.folderName != null
                ? status.folderName : activity.getString(R.string.favorites_no_folder));
        // A removal ignores moved and the folder; an added favorite reads as moved or saved
        // depending on status.moved.
        String message = !status.isAdded()
                ? activity.getString(R.string.favorites_removed_message)
                : activity.getString(status.moved
                        ? R.string.favorites_moved_message : R.string.favorites_saved_message, folder);
        View root = activity.findViewById(android.R.id.content);
        Snackbar.make(root, message, Snackbar.LENGTH_LONG)
                .setAction(R.string.favorites_change_action, v -> retry.run())
                .show();
    }

    /** The server's message when it gave one, else a network or server error text. */
    public static void showError(Activity activity, LoadError error) {
        if (activity.isFinishing()) return;
        // Only SERVER_MESSAGE errors carry text meant for display; an empty one falls back like
        // the other types.
        String message = error.getType() == LoadError.ErrorType.SERVER_MESSAGE ? error.getMessage() : null;
        if (message == null || message.isEmpty()) {
            message = activity.getString(error.isNetwork() ? R.string.error_network : R.string.error_server);
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
