/*
 * Takes a persisted grant on a folder chosen in the system picker, stores it as the download
 * folder in DownloadSettings and hands the previous folder to the download manager to release. The
 * grant is taken first, so a refused grant leaves the stored folder as it was.
 */
package folder;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.api.DownloadManager;
import app.settings2.DownloadSettings;

/** Makes a folder picked in the system folder picker the download folder. */
public abstract class FolderGrant {

    /** Keeps read and write access to the folder across restarts; false when it is not granted. */
    public static boolean grant(Activity activity, DownloadManager manager, Uri treeUri) {
        if (treeUri == null) {
            return false;
        }
        try {
            // Throws SecurityException when the picker result carried no persistable grant; that
            // path returns false before any setting changes.
            activity.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            return false;
        }
        DownloadSettings settings = manager.getSettingsStore();
        String previous = settings.getDownloadFolderUri();
        settings.setDownloadFolderUri(treeUri.toString());
        // The old folder's access is given back once no download uses it any more.
        if (!previous.equals(treeUri.toString())) {
            manager.releaseUri(previous);
        }
        return true;
    }
}
