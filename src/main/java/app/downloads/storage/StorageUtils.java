/*
 * Chooses and builds the storage backend for a download. It also gathers the helpers that
 * MediaStoreStorage and TreeStorage share: MIME lookup, a one-column query and opening a content
 * URI as a writable channel. create goes through StorageKind.select with the running SDK level, so
 * the same folder setting can yield different backends on different devices.
 */
package app.downloads.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import app.download2.DownloadEntity;

import java.io.IOException;
import java.util.Locale;

/** Picks the storage of a download and holds the helpers its backends share. */
public abstract class StorageUtils {
    private static final String APP_FOLDER = "Zenledor";

    /** The default folder, relative to the shared storage root: "Download/Zenledor". */
    public static String downloadsPath() {
        return Environment.DIRECTORY_DOWNLOADS + "/" + APP_FOLDER;
    }

    /** The storage the download's file lives in. */
    public static StorageBackend createFor(Context context, DownloadEntity download) {
        return create(context, download.folderUri);
    }

    /** The chosen folder tree, or the default downloads folder when folderUri is empty. */
    public static StorageBackend create(Context context, String folderUri) {
        // Example: an empty folderUri gives MediaStoreStorage on SDK 30 and FileStorage on SDK 28.
        // Any non-empty value is parsed as a tree URI.
        switch (StorageKind.select(folderUri, Build.VERSION.SDK_INT)) {
            case TREE:
                return new TreeStorage(context, Uri.parse(folderUri));
            case MEDIA_STORE:
                return new MediaStoreStorage(context);
            default:
                return new FileStorage(context);
        }
    }

    /**
     * Takes the text after the last dot, lower-cased with Locale.US so the lookup does not depend
     * on the device language; "Clip.MP4" looks up "mp4". A name without a dot, or an unknown
     * extension, falls back to application/octet-stream.
     */
    static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        return type != null ? type : "application/octet-stream";
    }

    /** One string column of the first row, or null when there is none or the query fails. */
    /** Opens a content URI for reading and writing, as the MediaStore and document-tree backends both do. */
    static ChannelSink openChannel(ContentResolver resolver, String uri) throws IOException {
        // Mode "rw" opens for reading and writing without truncating, which lets a resumed
        // download write at an offset. A null descriptor becomes an IOException.
        ParcelFileDescriptor descriptor = resolver.openFileDescriptor(Uri.parse(uri), "rw");
        if (descriptor == null) {
            throw new IOException("cannot open " + uri);
        }
        // The AutoCloseOutputStream ties the descriptor to the stream, so closing it also releases
        // the descriptor.
        return new ChannelSink(new ParcelFileDescriptor.AutoCloseOutputStream(descriptor).getChannel());
    }

    static String queryString(ContentResolver resolver, Uri uri, String column) {
        // Asks for the one column only and reads it from the first row; try-with-resources closes
        // the cursor. A null cursor, an empty result or a provider exception all give null.
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
