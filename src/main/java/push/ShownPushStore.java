/*
 * Remembers which message ids were shown, as a comma-joined list in one preference, oldest first
 * and capped at 300 entries. Each method reloads the list, changes it and writes it back,
 * synchronized on the instance so calls through one store don't interleave.
 */
package push;

import app.settings2.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ShownPushStore {
    private static final int MAX_STORED_IDS = 300;

    private final PreferenceStore prefs;

    public ShownPushStore(PreferenceStore prefs) {
        this.prefs = prefs;
    }

    /**
     * Ids are joined with commas, which loadIds splits on.
     */
    private static String join(List<String> ids) {
        final StringBuilder joined = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) joined.append(',');
            joined.append(ids.get(i));
        }
        return joined.toString();
    }

    private List<String> loadIds() {
        final String stored = prefs.getString("push_shown_ids");
        // A missing or empty value gives a fresh list; the Arrays.asList result is copied because
        // that view cannot grow or shrink.
        if (stored == null || stored.isEmpty()) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(stored.split(",")));
    }

    /**
     * Returns true only when the id is new and was stored; null, empty and already-known ids
     * return false and write nothing.
     */
    public synchronized boolean markShown(String messageId) {
        if (messageId == null || messageId.isEmpty()) return false;
        final List<String> ids = loadIds();
        if (ids.contains(messageId)) return false;
        ids.add(messageId);
        // Drops the oldest ids from the front; with 300 stored, adding one removes the first.
        while (ids.size() > MAX_STORED_IDS) {
            ids.remove(0);
        }
        prefs.putString("push_shown_ids", join(ids));
        return true;
    }

    public synchronized void unmarkShown(String messageId) {
        if (messageId == null || messageId.isEmpty()) return;
        final List<String> ids = loadIds();
        // Writes back only when the id was actually present.
        if (ids.remove(messageId)) {
            prefs.putString("push_shown_ids", join(ids));
        }
    }

    public synchronized boolean wasShown(String messageId) {
        return messageId != null && !messageId.isEmpty() && loadIds().contains(messageId);
    }
}
