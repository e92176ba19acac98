/*
 * Keeps download rows in memory as a map from id to display name, and stores each row's bytes in a
 * file named by its id. The files sit in a temporary folder created in onCreate. insert hands out
 * increasing ids in Downloads content URIs. query, openFile and delete find rows by the URI's last
 * id segment, and length reads a file's size back for assertions. Rows live only as long as the
 * provider instance.
 */
package com.zenledor.android.feature.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Test stand-in for the device's MediaStore downloads collection, which Robolectric lacks: rows
 * keep a display name, each backed by a real file in a temporary folder.
 */
public class MediaStoreStandIn extends ContentProvider {

    /**
     * A key present here is what makes a row exist for query, update, openFile and delete.
     */
    private final Map<Long, String> names = new HashMap<>();
    private File dir;
    /**
     * The last id handed out; insert pre-increments it, so the first id is 1.
     */
    private long nextId;

    @Override
    public boolean onCreate() {
        try {
            // One folder per provider instance, so tests never see each other's files.
            dir = Files.createTempDirectory("mediastore").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = ++nextId;
        names.put(id, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // Always a Downloads URI, whatever URI was passed in; callers rely only on its id.
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // parseId reads the last path segment, so tree document URIs from DocumentTreeStandIn
        // resolve here too.
        long id = ContentUris.parseId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        if (names.containsKey(id)) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                // _ID gets the id as text, and any other requested column gets the display name.
                row[i] = MediaStore.MediaColumns._ID.equals(projection[i]) ? String.valueOf(id) : names.get(id);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Nothing is stored; it only reports one row for an existing id and none otherwise.
        return names.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        long id = ContentUris.parseId(uri);
        // The file goes first; a row never opened has no file, and the failed delete is ignored.
        new File(dir, String.valueOf(id)).delete();
        return names.remove(id) != null ? 1 : 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (!names.containsKey(id)) throw new FileNotFoundException(uri.toString());
        // MODE_CREATE lets the first open of a row make its file, whatever mode was asked for, so
        // reading an unwritten row gives an empty file.
        ParcelFileDescriptor file = ParcelFileDescriptor.open(new File(dir, String.valueOf(id)),
                ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        // The stream over the descriptor closes the file itself; Robolectric's own close of a
        // descriptor reflects into java.io, which JDK 17 refuses without --add-opens.
        return new ParcelFileDescriptor(file) {
            @Override
            public void close() {
            }
        };
    }

    /** Bytes written to the file of a row. */
    public long length(Uri uri) {
        // A missing file reads as 0, as after delete or before any write.
        return new File(dir, String.valueOf(ContentUris.parseId(uri))).length();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
