/*
 * StorageBackend over plain java.io files in the public Download folder. Files are named by file
 * URI strings made in createFile, and fileOf turns those strings back into paths. Writes go
 * through a RandomAccessFile channel wrapped in ChannelSink; after a scanMedia, toUri can hand out
 * the media index's content URI instead of the file URI.
 */
package app.downloads.storage;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Files written directly into the shared Download folder ({@link StorageUtils#downloadsPath()}),
 * the default before Android 10; needs the storage write permission.
 */
final class FileStorage implements StorageBackend {
    private final Context context;
    private final File folder;

    FileStorage(Context context) {
        this.context = context.getApplicationContext();
        // The path is fixed at construction; the folder itself is not created until supportsSeek
        // or createFile needs it.
        this.folder = new File(Environment.getExternalStorageDirectory(), StorageUtils.downloadsPath());
    }

    private static File fileOf(String uri) {
        String path = Uri.parse(uri).getPath();
        // When the parsed string has no path part, the string itself is taken as the path.
        return new File(path == null ? uri : path);
    }

    @Override
    public boolean exists(String uri) {
        // A null or empty uri means no file was created yet, and counts as missing.
        return uri != null && !uri.isEmpty() && fileOf(uri).isFile();
    }

    @Override
    public boolean delete(String uri) {
        return uri != null && !uri.isEmpty() && fileOf(uri).delete();
    }

    @Override
    public boolean supportsSeek() {
        // Reports seeking when the folder exists or can be made, and creates it as a side effect.
        return folder.isDirectory() || folder.mkdirs();
    }

    @Override
    public StorageResolver.VolumeStats getVolumeStats() {
        return StorageResolver.primaryStats();
    }

    /** Creates name in the folder, or "name (n).ext" when name is taken. */
    @Override
    public CreatedFile createFile(String name) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        int dot = name.lastIndexOf('.');
        // With no dot, or a dot only at index 0, the whole name is the base: "Show.S01E02.mkv"
        // gives "Show.S01E02" and ".mkv", so the first retry is "Show.S01E02 (1).mkv".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(folder, name);
        // createNewFile fails when the name already exists, so a taken name is never reused; the
        // name itself and (1) to (999) are tried, and the next failure throws.
        for (int n = 1; !file.createNewFile(); n++) {
            if (n > 999) throw new IOException("cannot create " + name);
            file = new File(folder, base + " (" + n + ")" + extension);
        }
        // The returned name can differ from the requested one by its " (n)" suffix.
        return new CreatedFile(Uri.fromFile(file), file.getName());
    }

    @Override
    public ChannelSink openChannel(String uri) throws IOException {
        // Mode "rw" creates the file when missing; the channel then belongs to the returned sink
        // and closes with it.
        return new ChannelSink(new RandomAccessFile(fileOf(uri), "rw").getChannel());
    }

    @Override
    public void scanMedia(String uri) {
        // No mime types and no callback are given, so the scan completes later and toUri called
        // right after can still miss the index entry and fall back.
        MediaScannerConnection.scanFile(context, new String[]{fileOf(uri).getPath()}, null, null);
    }

    /** The media index's content URI of the scanned file (file URIs cannot be shared), else the file URI. */
    @Override
    public Uri toUri(String uri) {
        Uri files = MediaStore.Files.getContentUri("external");
        // Finds the index row whose DATA column holds this file's absolute path.
        try (Cursor cursor = context.getContentResolver().query(files, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{fileOf(uri).getPath()}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Appends the row's _ID to the Files URI to form its content URI.
                return Uri.withAppendedPath(files, String.valueOf(cursor.getLong(0)));
            }
        } catch (RuntimeException ignored) {
        }
        // Used when the query finds no row, returns no cursor, or throws.
        return Uri.fromFile(fileOf(uri));
    }
}
