/*
 * Keeps downloads as rows of the MediaStore downloads collection, reached through the app's
 * ContentResolver. createFile inserts a row that is still pending and openChannel opens it for
 * writing. scanMedia clears the pending flag once the file is complete, and markPending sets it
 * again for a file left unfinished. Every later call names the file by the URI string that
 * createFile returned. Resolver failures end as false, null, no effect or an IOException, and are
 * not thrown on.
 */
package app.downloads.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

/**
 * Files in the MediaStore downloads collection under {@link StorageUtils#downloadsPath()}
 * (Android 10+). A file stays pending, hidden from other apps, until scanMedia publishes it.
 */
public final class MediaStoreStorage implements StorageBackend {
    private final ContentResolver resolver;

    public MediaStoreStorage(Context context) {
        this.resolver = context.getContentResolver();
    }

    /**
     * Marks the file pending again. MediaStore removes pending files a week after they were
     * marked, so unfinished downloads are marked anew to keep them.
     */
    public void markPending(String uri) {
        // Null or empty URIs are skipped, so a download that never got a file is left alone.
        if (uri == null || uri.isEmpty()) return;
        setPending(uri, 1);
    }

    /**
     * Writes IS_PENDING to the row, where 1 hides it and 0 publishes it. A failed update is
     * swallowed, so callers never see it.
     */
    private void setPending(String uri, int pending) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, pending);
        try {
            resolver.update(Uri.parse(uri), values, null, null);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public boolean exists(String uri) {
        // The file exists only when a query for the row's _ID returns a value. queryString yields
        // null both for a missing row and for a failed query.
        return uri != null && !uri.isEmpty()
                && StorageUtils.queryString(resolver, Uri.parse(uri), MediaStore.MediaColumns._ID) != null;
    }

    @Override
    public boolean delete(String uri) {
        try {
            // True only when at least one row was removed. A URI whose row is already gone deletes
            // 0 rows and so gives false.
            return resolver.delete(Uri.parse(uri), null, null) > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean supportsSeek() {
        // Always true, so MoveMode.select keeps a retried download's partial file in place for
        // this storage.
        return true;
    }

    @Override
    public StorageResolver.VolumeStats getVolumeStats() {
        return StorageResolver.primaryStats();
    }

    @Override
    public CreatedFile createFile(String name) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, StorageUtils.mimeTypeOf(name));
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, StorageUtils.downloadsPath());
        // Inserting the row as pending hides the new file from other apps until scanMedia clears
        // the flag.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri created;
        try {
            created = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            // A provider failure surfaces as the IOException that createFile declares, with the
            // cause attached.
            throw new IOException("cannot create " + name, e);
        }
        if (created == null) {
            throw new IOException("cannot create " + name);
        }
        // MediaStore renames the file when the name is taken.
        String actual = StorageUtils.queryString(resolver, created, MediaStore.MediaColumns.DISPLAY_NAME);
        // Callers should show the name that was read back. When that query fails, the requested
        // name is used instead.
        return new CreatedFile(created, actual != null ? actual : name);
    }

    @Override
    public ChannelSink openChannel(String uri) throws IOException {
        return StorageUtils.openChannel(resolver, uri);
    }

    /** Publishes the finished file. */
    @Override
    public void scanMedia(String uri) {
        setPending(uri, 0);
    }

    @Override
    public Uri toUri(String uri) {
        return Uri.parse(uri);
    }
}
