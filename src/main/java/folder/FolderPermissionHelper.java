/*
 * Checks whether the stored download folder still has a persisted write grant and, when it
 * doesn't, reopens the system folder picker on that folder. requestAccess reads the folder from
 * the given manager, while isGranted reads it again from the AppContainer's manager and matches it
 * against the content resolver's persisted permissions. The picker result goes to whoever owns the
 * launcher, and onDone runs only when no picker was launched.
 */
package folder;

import android.app.Activity;
import android.content.UriPermission;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;

import app.api.DownloadManager;
import container.AppContainer;

/** Checks and asks again for access to the chosen download folder. */
public final class FolderPermissionHelper {

    /**
     * When the chosen folder's access was lost, opens the folder picker on it so the user can grant
     * it again; otherwise, or when no picker opens, runs onDone at once.
     */
    public void requestAccess(Activity activity, DownloadManager manager, ActivityResultLauncher launcher, Runnable onDone) {
        String folder = manager.getSettingsStore().getDownloadFolderUri();
        // No chosen folder (empty string) skips the check and goes straight to onDone.
        if (!folder.isEmpty() && !isGranted(Uri.parse(folder))) {
            try {
                // The folder URI is the picker's starting location; onDone is not run on this
                // path.
                launcher.launch(Uri.parse(folder));
                return;
            } catch (RuntimeException ignored) {
                // No documents UI on this device.
            }
        }
        onDone.run();
    }

    /** True when treeUri is the chosen download folder and write access to it is still held. */
    public boolean isGranted(Uri treeUri) {
        if (treeUri == null) {
            return false;
        }
        AppContainer container = AppContainer.getInstance();
        if (!treeUri.toString().equals(container.getDownloadManager().getSettingsStore().getDownloadFolderUri())) {
            return false;
        }
        // A read-only grant on the same URI does not count.
        for (UriPermission permission : container.getAppContext().getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(treeUri) && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }
}
