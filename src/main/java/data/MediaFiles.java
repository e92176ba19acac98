/*
 * Reads the image through the content resolver twice: first only its size, to pick a power-of-two
 * sample factor, then the pixels at that factor. The bitmap is written as JPEG at quality 85 into
 * a new temp file in the cache and then recycled. Any IO or permission failure ends as null.
 */
package data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked image into a JPEG file in the cache directory, scaled down so its longer side is
 * at most MAX_SIDE pixels, ready to upload. Runs off the main thread.
 */
public final class MediaFiles {

    private static final int MAX_SIDE = 1600;

    private MediaFiles() {
    }

    /** The prepared file, or null when the image can't be read or written. */
    public static File prepare(Context context, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels; the
            // stream is consumed, so the second decode opens a new one.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) return null;
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // Non-positive sizes mean the data could not be decoded as an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // For a 4000 by 3000 image, 4000/1 and 4000/2 exceed 1600 but 4000/4 = 1000 does not,
            // so the factor is 4 and the decoded image is about 1000 by 750.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = in == null ? null : BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) return null;
            // The "support_" prefix gets a unique suffix; the file stays in the cache until
            // something deletes it.
            File file = File.createTempFile("support_", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } finally {
                // Recycled in finally, so the pixels are freed even when writing fails.
                bitmap.recycle();
            }
            return file;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
