/*
 * Downloads an image by URL through Glide's cache on a background thread, writes a copy into a
 * subfolder of the public Pictures directory, and reports success or failure on the UI thread.
 * save passes the application context to a single-thread executor, so saves run one at a time in
 * submission order. saveInBackground fetches the cached file, builds a display name and MIME type,
 * and calls writeImage. writeImage uses MediaStore on Android 10 (Q) and later, and before that
 * writes the file directly and then asks for a media scan. Any exception along the way becomes a
 * false result for the callback.
 */
package com.zenledor.android.feature.details.gallery;

import app.util.UiThread;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.bumptech.glide.Glide;

import files.FileNames;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Saves a downloaded image into the shared Pictures folder. */
abstract class GallerySaver {
    /**
     * A single worker thread keeps saves in order, so two requests never write at the same time.
     * It is static and lasts for the whole process.
     */
    private static final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

    /**
     * Streams src into dst in 16 KiB chunks until read returns -1. Only the input stream is closed
     * here; the caller closes dst. A null dst becomes an IOException, so the MediaStore path runs
     * its cleanup.
     */
    private static void copyFile(File src, OutputStream dst) throws IOException {
        if (dst == null) {
            throw new IOException("no stream");
        }
        byte[] buf = new byte[16 * 1024];
        try (FileInputStream in = new FileInputStream(src)) {
            int n;
            while ((n = in.read(buf)) != -1) {
                dst.write(buf, 0, n);
            }
        }
    }

    private static void notifyResult(SaveCallback callback, boolean ok) {
        callback.onSaved(ok);
    }

    private static void saveInBackground(Context appContext, String imageUrl, SaveCallback callback) {
        boolean ok = false;
        try {
            // Blocks this worker thread until Glide has the file on disk. get() throws when the
            // download fails, which lands in the catch below and leaves ok false.
            File cached = Glide.with(appContext).downloadOnly().load(imageUrl).submit().get();
            // The MIME type is taken from the generated name, so the stored type matches the
            // name's extension as FileNames sees it.
            String displayName = FileNames.makeName(imageUrl, System.currentTimeMillis());
            writeImage(appContext, cached, displayName, FileNames.mimeTypeOf(displayName));
            ok = true;
        } catch (Exception e) {
            // reported to the callback as a failure
        }
        // Copied into a final local so the lambda can capture it. The callback runs on the UI
        // thread once per save, whatever happened.
        final boolean result = ok;
        UiThread.post(() -> notifyResult(callback, result));
    }

    static boolean isLegacyStorage() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * Keeps only the application context, so the queued task does not hold an activity. Returns at
     * once; the callback fires later.
     */
    static void save(Context context, String imageUrl, SaveCallback callback) {
        Context appContext = context.getApplicationContext();
        saveExecutor.execute(() -> saveInBackground(appContext, imageUrl, callback));
    }

    private static void writeImage(Context context, File cached, String displayName, String mime)
            throws IOException {
        // From Android 10 the item is inserted through MediaStore with IS_PENDING set to 1. This
        // hides it from other apps until the bytes are written and the flag is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mime);
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/Cinevault");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            Uri itemUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (itemUri == null) {
                throw new IOException("insert failed");
            }
            try (OutputStream out = resolver.openOutputStream(itemUri)) {
                copyFile(cached, out);
            } catch (IOException e) {
                // On a write failure the pending row is removed before the exception propagates,
                // so no half-written entry stays in the media store.
                resolver.delete(itemUri, null, null);
                throw e;
            }
            // Clearing values and reusing it sends only IS_PENDING=0, which publishes the finished
            // item.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(itemUri, values, null, null);
            return;
        }

        // Before Android 10 the file goes straight into the public Pictures subfolder, which is
        // created when missing. If the folder is missing and mkdirs fails, the save is aborted.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Cinevault");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("no folder");
        }
        File target = new File(dir, displayName);
        try (OutputStream out = new FileOutputStream(target)) {
            copyFile(cached, out);
        }
        // Asks the media scanner to index the new file so gallery apps can see it. No completion
        // listener is passed.
        MediaScannerConnection.scanFile(context, new String[] { target.getAbsolutePath() },
                new String[] { mime }, null);
    }

    interface SaveCallback {
        void onSaved(boolean ok);
    }
}
