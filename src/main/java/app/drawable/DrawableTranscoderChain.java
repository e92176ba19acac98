/*
 * Transcodes a decoded drawable according to its concrete type. A BitmapDrawable has its bitmap
 * wrapped as a pooled bitmap resource and passed to the bitmap transcoder. A GifDrawable resource
 * goes unchanged to the gif transcoder, and any other drawable yields null. Options are passed
 * through to whichever transcoder runs.
 */
package app.drawable;

import pool.BitmapPool;

import bitmap.BitmapResources;

import resource.DrawableResource;

import image.options.Options;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import gif.GifDrawable;

public final class DrawableTranscoderChain implements ResourceTranscoder {
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder bitmapTranscoder;
    private final ResourceTranscoder gifTranscoder;

    public DrawableTranscoderChain(BitmapPool bitmapPool, ResourceTranscoder bitmapTranscoder, ResourceTranscoder gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    /**
     * Returns its argument unchanged; the gif path uses it to hand over the original resource.
     */
    private static DrawableResource passThrough(DrawableResource resource) {
        return resource;
    }

    @Override
    public DrawableResource transform(DrawableResource resource, Options options) {
        Drawable drawable = (Drawable) resource.get();
        if (drawable instanceof BitmapDrawable) {
           return bitmapTranscoder.transform(BitmapResources.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool), options);
        } else if (drawable instanceof GifDrawable) {
           return gifTranscoder.transform(passThrough(resource), options);
        } else {
            return null;
        }
    }
}
