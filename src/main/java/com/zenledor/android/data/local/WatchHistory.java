/*
 * Records watched content in Hawk in two ways: two lists of unique ids, and per-title keys holding
 * 1L. clearAll deletes both lists. It finds the per-title keys by listing the keys of the Hawk2
 * SharedPreferences file and deleting those with the m_ or s_ prefix.
 */
package com.zenledor.android.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

/**
 * Watch tracking stored in Hawk: poster watch list, movie watch list, and
 * per-title flags (`m_<uid>` / `s_<uid>`).
 */
public class WatchHistory {
    private final Context context;

    public WatchHistory(Context context) {
        // The application context is kept so the instance does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public int getPosterWatchedCount() {
        List<String> list = Hawk.get("poster_watch");
        if (list == null) return 0;
        int n = 0;
        // Entries equal to "0" are not counted.
        for (String id : list) if (!"0".equals(id)) n++;
        return n;
    }

    public void markPosterWatched(String posterUid) {
        addToList("poster_watch", posterUid);
    }

    public boolean isMovieWatched(String movieUid) {
        return containsInList("movie_watch", movieUid);
    }

    public void markMovieWatched(String movieUid) {
        addToList("movie_watch", movieUid);
    }

    /** @param type "movie" or "tvseries" */
    public void markWatched(String type, String uid) {
        String key = keyFor(type, uid);
        // An existing key is left untouched, and an unknown type gives a null key, so nothing is
        // written.
        if (key != null && !Hawk.contains(key)) {
            Hawk.put(key, 1L);
        }
    }

    public void clearAll() {
        Hawk.delete("poster_watch");
        Hawk.delete("movie_watch");
        SharedPreferences prefs =
            context.getSharedPreferences("Hawk2", Context.MODE_PRIVATE);
        // The keys are copied into a list before the loop deletes entries.
        List<String> keys = new ArrayList<>(prefs.getAll().keySet());
        for (String key : keys) {
            // Any key with these prefixes is deleted, including ones not written by markWatched.
            if (key.startsWith("m_") || key.startsWith("s_")) {
                Hawk.delete(key);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void addToList(String key, String value) {
        List<String> list = Hawk.get(key);
        if (list == null) list = new ArrayList<>();
        // Duplicates are skipped, and the store is written only when the list changes.
        if (!list.contains(value)) {
            list.add(value);
            Hawk.put(key, list);
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean containsInList(String key, String value) {
        List<String> list = Hawk.get(key);
        // A null value or a missing list gives false.
        return list != null && value != null && list.contains(value);
    }

    private static String keyFor(String type, String uid) {
        if ("movie".equals(type)) return "m_" + uid;
        if ("tvseries".equals(type)) return "s_" + uid;
        return null;
    }
}
