/*
 * Fills the splash poster wall in two hops. URLs are read and extracted on one shared background
 * thread. If any are found, they are handed to the main thread, where Glide loads each one into
 * the wall slot matching its list index. Glide is limited to its cache, so only posters that are
 * already stored can appear.
 */
package app.splash;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenledor.android.feature.splash.PosterWallView;

import app.home.PosterSource;
import app.util.UiThread;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Reads poster URLs in the background and paints them into the splash
 * {@link PosterWallView}. Any failure simply leaves the wall empty.
 */
public abstract class PosterWallLoader {

    /**
     * One thread is shared by every load call, so successive loads run one after another instead
     * of in parallel.
     */
    private static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    private static void showPosters(Activity activity, PosterWallView view, List posters) {
        loadPosters(activity, view, posters);
    }

    private static void fetchAndShow(PosterSource source, Activity activity, PosterWallView view) {
        // At most 12 URLs are taken, so slot indexes 0 to 11 are the only ones ever written.
        List posters = PosterUrlExtractor.extractPosterUrls(source.getPosterJson(), 12);
        if (!posters.isEmpty()) {
            // An empty result posts nothing, which leaves the wall exactly as it was.
            UiThread.post(() -> showPosters(activity, view, posters));
        }
    }

    /** Loads the wall's posters off the main thread. */
    public static void load(Activity activity, PosterWallView view) {
        PosterSource source = new PosterSource(activity.getApplicationContext());
        backgroundExecutor.execute(() -> fetchAndShow(source, activity, view));
    }

    /** Paints each poster onto the wall; a cleared load sets its slot to no bitmap. */
    private static void loadPosters(Activity activity, PosterWallView view, List posters) {
        // Glide.with throws for a destroyed activity, and work for a finishing one would be thrown
        // away, so nothing is requested in either case.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Each request reads only from Glide's cache and decodes at 160x240 in RGB_565, which uses
        // two bytes per pixel: 160 times 240 times 2 gives 76,800 bytes per poster.
        for (int i = 0; i < posters.size(); i++) {
            // The effectively final copy of i is captured by the target, so each callback writes
            // to its own slot.
            int position = i;
            ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder)
                    Glide.with(activity).asBitmap().load(
                            (String) posters.get(i))
                    .onlyRetrieveFromCache(true))
                    .format(DecodeFormat.PREFER_RGB_565))
                    .override(160, 240))
                    .centerCrop())
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            view.setPosterBitmap(position, bitmap);
                        }

                        @Override
                        public void onLoadCleared(Drawable drawable) {
                            // Setting the slot to null drops the wall's reference to a bitmap that
                            // Glide may now reuse.
                            view.setPosterBitmap(position, null);
                        }
                    });
        }
    }
}
