/*
 * Adds notification ids to a Hawk list, skipping duplicates, and keeps only the newest CAP
 * entries.
 */
package com.zenledor.android.data.local;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stored ids of watched notifications, keeping only the most recent [CAP]. */
public abstract class WatchNotifications {
    private static final String KEY = "notofocation_watch";
    private static final int CAP = 200;

    @SuppressWarnings("unchecked")
    public static List<String> getWatchList() {
        // Returns null when nothing has been stored yet.
        return (List<String>) Hawk.get(KEY);
    }

    public static void addWatched(Collection<String> ids) {
        List<String> list = getWatchList();
        boolean modified = false;
        if (list == null) list = new ArrayList<>();
        else list = new ArrayList<>(list);

        for (String id : ids) {
            // Null ids and ids already in the list are skipped.
            if (id != null && !list.contains(id)) {
                list.add(id);
                modified = true;
            }
        }

        // Nothing is written when every id was already present.
        if (modified) {
            if (list.size() > CAP) {
                // Keeps the last CAP entries; with 205 ids, subList(5, 205) drops the five oldest.
                list = new ArrayList<>(list.subList(list.size() - CAP, list.size()));
            }
            Hawk.put(KEY, list);
        }
    }
}
