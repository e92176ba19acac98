/*
 * Lets the user pick subtitle or audio files through the system document picker and passes
 * accepted picks to a callback. The constructor registers two OpenDocument launchers on the
 * activity, and AndroidX requires that registration before the activity reaches STARTED, so the
 * picker must be built early. pickSubtitle and pickAudio launch a picker only when the entitlement
 * is on. Each result goes through handlePicked, which resolves a display name, validates it by
 * file name, takes persistable read access and then calls the callback with the URI, name and
 * kind.
 */
package app.player2;

import entitlements.Entitlements;

import app.player.MediaFileUtil;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.zenledor.android.R;
import com.zenledor.android.data.local.LocalMediaStore;
import com.zenledor.android.utils.ToastHelper;

import container.AppContainer;

public final class FilePicker {
    /**
     * The picker accepts every MIME type, so the only filtering is the name check in handlePicked.
     */
    private static final String[] ANY_TYPES = {"*/*"};
    private final ComponentActivity activity;
    private final ActivityResultLauncher audioPicker;
    private final PickCallback callback;
    private final ActivityResultLauncher subtitlePicker;

    public interface PickCallback {
        void onPicked(Uri uri, String displayName, LocalMediaStore.MediaKind mediaKind);
    }

    public FilePicker(ComponentActivity activity, PickCallback callback) {
        this.activity = activity;
        this.callback = callback;
        // Each launcher is tied to one kind, so the result handler knows whether a subtitle or an
        // audio file was requested without extra state.
        this.subtitlePicker = activity.registerForActivityResult(new ActivityResultContracts.OpenDocument(), result -> onSubtitlePicked(result));
        this.audioPicker = activity.registerForActivityResult(new ActivityResultContracts.OpenDocument(), result -> onAudioPicked(result));
    }

    public static boolean isEnabled() {
        return AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.FILE_PICKERS);
    }

    /**
     * Returns true only when a read descriptor actually opens. The descriptor is closed at once,
     * and any exception (bad URI, revoked grant, missing file) yields false.
     */
    public static boolean canOpen(ContentResolver resolver, String uriString) {
        try {
            ParcelFileDescriptor descriptor = resolver.openFileDescriptor(Uri.parse(uriString), "r");
            boolean result = descriptor != null;
            if (descriptor != null) {
                descriptor.close();
            }
            return result;
        } catch (Exception ignored) {
            return false;
        }
    }

    public void pickSubtitle() {
        if (!isEnabled()) return;
        subtitlePicker.launch(ANY_TYPES);
    }

    public void pickAudio() {
        if (!isEnabled()) return;
        audioPicker.launch(ANY_TYPES);
    }

    private void onSubtitlePicked(Uri uri) {
        handlePicked(uri, LocalMediaStore.MediaKind.SUBTITLE);
    }

    private void onAudioPicked(Uri uri) {
        handlePicked(uri, LocalMediaStore.MediaKind.AUDIO);
    }

    private void handlePicked(Uri uri, LocalMediaStore.MediaKind type) {
        // A null URI means the picker was dismissed; the callback is not called.
        if (uri == null) return;
        String displayName = resolveDisplayName(uri);
        // Validation looks at the display name, not the content's MIME type, so a file is judged
        // by its name's extension.
        boolean valid = type == LocalMediaStore.MediaKind.SUBTITLE
                ? MediaFileUtil.subtitleMimeType(displayName) != null
                : MediaFileUtil.isAudioFile(displayName);
        if (!valid) {
            new ToastHelper(activity).showError(activity.getString(R.string.error_unsupported_media_type));
            return;
        }
        try {
            // Flag 1 is read access. If the provider refuses a persistable grant, the pick is
            // still delivered, but access may not survive a restart.
            activity.getContentResolver().takePersistableUriPermission(uri, 1);
        } catch (SecurityException ignored) {
        }
        callback.onPicked(uri, displayName, type);
    }

    /**
     * Queries the display-name column. On no cursor, no rows, a null name or any exception it
     * falls back to the URI's last path segment, or to "" when there is none.
     */
    private String resolveDisplayName(Uri uri) {
        try {
            Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String name = cursor.getString(0);
                        if (name != null) {
                            return name;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ignored) {
        }
        String segment = uri.getLastPathSegment();
        return segment == null ? "" : segment;
    }
}
