package com.zenledor.android.core.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.bumptech.glide.request.FutureTarget;

import java.util.concurrent.TimeUnit;

/** Starts and retrieves bounded optional notification artwork inputs. */
public abstract class NotificationImages {

    /**
     * Starts a bitmap load of the given size; returns null for a blank url, on the main thread, or
     * when the load cannot be started.
     */
    static FutureTarget startImageLoad(Context context, String url, int width, int height) {
        // awaitBitmap blocks, so no load is started on the main thread and the push then gets no
        // artwork.
        if (url == null || url.trim().isEmpty() || Looper.myLooper() == Looper.getMainLooper()) {
            return null;
        }

        try {
            return ((RequestBuilder) Glide.with(context.getApplicationContext())
                    .asBitmap()
                    .load(url.trim())
                    .fitCenter())
                    .submit(width, height);
        } catch (RuntimeException loadFailure) {
            return null;
        }
    }

    /**
     * Waits for the bitmap until the shared deadline, copies it and releases the request.
     * Returns null on timeout or failure.
     */
    static Bitmap awaitBitmap(Context context, FutureTarget future, long deadlineNanos) {
        if (future == null) {
            return null;
        }

        try {
            long remainingNanos = deadlineNanos - System.nanoTime();
            // At least 1 ms is waited even when the shared deadline has passed, so a load that has
            // already finished is still picked up. Example: a deadline passed by 3 s gives a 1 ms
            // wait.
            long remainingMs = Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remainingNanos));
            Bitmap result = (Bitmap) future.get(remainingMs, TimeUnit.MILLISECONDS);
            // The copy is made before the request is released in finally, so the returned bitmap
            // does not depend on it.
            return result == null ? null : result.copy(Bitmap.Config.ARGB_8888, false);
        } catch (Exception timeoutOrFailure) {
            if (timeoutOrFailure instanceof InterruptedException) {
                // The interrupt flag is restored so the calling thread still sees the interrupt.
                Thread.currentThread().interrupt();
            }
            return null;
        } finally {
            try {
                Glide.with(context.getApplicationContext()).clear(future);
            } catch (RuntimeException ignored) {
                // The bitmap copy above no longer depends on the released request.
            }
        }
    }
}
