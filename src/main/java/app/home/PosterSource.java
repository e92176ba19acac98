/*
 * Reads the saved home JSON for the splash screen's poster wall.
 */
package app.home;

import android.content.Context;

/**
 * The last saved home response, for the splash poster wall (which shows posters already in
 * Glide's cache).
 */
public final class PosterSource {

    private final HomeStore store;

    public PosterSource(Context context) {
        // A TextStyle reads the same preferences entry that the home feed saves into.
        this.store = new TextStyle(context);
    }

    /** The raw home JSON, or null before the first home load. */
    public String getPosterJson() {
        return store.getSavedJson();
    }
}
