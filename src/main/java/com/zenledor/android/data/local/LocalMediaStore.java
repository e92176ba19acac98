package com.zenledor.android.data.local;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.settings2.PreferenceStore;

/**
 * Persists recently used local subtitle and audio files and the chosen file of
 * each type, keyed per episode or movie.
 */
public final class LocalMediaStore {
    /** A recently used local media file. */
    public static final class RecentMedia {
        @SerializedName("uri")
        public final String uri;
        @SerializedName("name")
        public final String name;
        @SerializedName("type")
        public final MediaKind type;

        public RecentMedia(String uri, String name, MediaKind type) {
            this.uri = uri;
            this.name = name;
            this.type = type;
        }
    }

    /** Type of a local media file; its value is part of the chosen-file key. */
    public enum MediaKind {
        @SerializedName("subtitle")
        SUBTITLE("subtitle"),
        @SerializedName("audio")
        AUDIO("audio");

        final String value;
        MediaKind(String value) { this.value = value; }
    }

    private final PreferenceStore store;
    private final Gson gson = new Gson();

    public LocalMediaStore(PreferenceStore store) {
        this.store = store;
    }

    /**
     * The prefixes keep movie and episode keys apart: movie "42" gives "m_42" and episode 42 gives
     * "e_42".
     */
    public static String movieKey(String movieUid) {
        return "m_" + movieUid;
    }

    public static String episodeKey(long episodeId) {
        return "e_" + episodeId;
    }

    /** Adds an entry to the front of the recents list (dedupes by uri, caps at 10). */
    public void addRecent(String key, RecentMedia entry) {
        List<RecentMedia> items = getRecents(key);
        removeByUri(items, entry.uri);
        items.add(0, entry);
        while (items.size() > 10) items.remove(items.size() - 1);
        saveList(key, items);
    }

    /** Marks `uri` as the chosen file of `type`. Null clears the selection. */
    public void setChosen(String key, MediaKind type, String uri) {
        // The key includes the type value, so each type keeps its own choice. For example,
        // subtitle for "e_7" gives "local_media_chosen_subtitle_e_7".
        String k = "local_media_chosen_" + type.value + "_" + key;
        if (uri == null) store.remove(k);
        else store.putString(k, uri);
    }

    public String getChosen(String key, MediaKind type) {
        String v = store.getString("local_media_chosen_" + type.value + "_" + key);
        // An empty stored value reads the same as no choice.
        return v == null || v.isEmpty() ? null : v;
    }

    public List<RecentMedia> getRecents(String key) {
        String json = store.getString("local_media_" + key);
        // Missing, empty or unparseable data reads as an empty mutable list. Bad data stays stored
        // until the next save replaces it.
        if (json == null || json.isEmpty()) return new ArrayList<>();
        try {
            List<RecentMedia> l = gson.fromJson(json, new TypeToken<List<RecentMedia>>() {}.getType());
            return l != null ? l : new ArrayList<>();
        } catch (JsonParseException e) {
            return new ArrayList<>();
        }
    }

    /** Drops recents (and clears their selection) whose uri the filter rejects. */
    public void pruneRecents(String key, UriFilter fileExists) {
        // Iterates a snapshot. Each removeRecent reloads and saves the list, so removals do not
        // disturb this loop.
        for (RecentMedia r : getRecents(key)) {
            if (!fileExists.matches(r.uri)) removeRecent(key, r.uri);
        }
    }

    public void removeRecent(String key, String uri) {
        List<RecentMedia> items = getRecents(key);
        removeByUri(items, uri);
        saveList(key, items);
        // If this uri was the chosen one, clear it for every type.
        for (MediaKind t : MediaKind.values())
            if (uri.equals(getChosen(key, t))) setChosen(key, t, null);
    }

    private void saveList(String key, List<RecentMedia> items) {
        // An empty list deletes the key instead of storing an empty value.
        if (items.isEmpty()) store.remove("local_media_" + key);
        else store.putString("local_media_" + key, gson.toJson(items));
    }

    private static void removeByUri(List<RecentMedia> items, String uri) {
        // Every entry with this uri is removed, not just the first. Stored entries must have a
        // non-null uri.
        for (Iterator<RecentMedia> it = items.iterator(); it.hasNext(); )
            if (it.next().uri.equals(uri)) it.remove();
    }

    public interface UriFilter {
        boolean matches(String uri);
    }
}
