/*
 * Saves the last chosen playback option as JSON in a PreferenceStore, under keys starting with
 * ll_e_, ll_m_ and ll_s_. saveLink picks the branch by whether the option has an episode id. If it
 * does, it writes an episode link plus a series record; if not, it writes a movie link. Every
 * getter reads through readJson. readJson returns null for a missing, empty or unparseable value
 * and removes the unparseable entry.
 */
package com.zenledor.android.data.local;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import app.links.MediaItem;
import app.links.PlaybackOption;
import app.settings2.PreferenceStore;

/**
 * Persists the last used link per episode and per movie, and the last used
 * season and episode per series.
 */
public final class LinkCache {

    /** A stored link selection, persisted as JSON. */
    public static final class LinkRecord {
        /**
         * SerializedName fixes the stored JSON keys; renaming the Java fields keeps old data
         * readable, but changing an annotation value orphans it.
         */
        @SerializedName("link_id")
        public long linkId;
        @SerializedName("server_id")
        public long serverId;
        @SerializedName("resolution_id")
        public int resolutionId;
        @SerializedName("kind")
        public String kind;
        /**
         * Milliseconds since the epoch, taken from System.currentTimeMillis when the link is
         * saved.
         */
        @SerializedName("at")
        public long timestamp;
    }

    /** Last used season and episode of a series. */
    public static final class SeriesRecord {
        @SerializedName("season_id")
        public long seasonId;
        @SerializedName("season_number")
        public int seasonNumber;
        @SerializedName("season_title")
        public String seasonTitle;
        @SerializedName("episode_id")
        public long episodeId;
        @SerializedName("episode_number")
        public int episodeNumber;
    }

    private final PreferenceStore store;
    private final Gson gson = new Gson();

    public LinkCache(PreferenceStore store) {
        this.store = store;
    }

    public LinkRecord getEpisodeLink(long episodeId) {
        // Returns null when no link was saved for this episode or the stored JSON was corrupt.
        return readJson("ll_e_" + episodeId, LinkRecord.class);
    }

    public LinkRecord getMovieLink(String movieUid) {
        return readJson("ll_m_" + movieUid, LinkRecord.class);
    }

    /** Create LinkRecord from MediaItem + PlaybackOption and persist it. */
    public void saveLink(MediaItem item, PlaybackOption option) {
        LinkRecord rec = new LinkRecord();
        rec.linkId = option.linkId;
        rec.serverId = option.serverId;
        rec.resolutionId = option.resolutionId;
        rec.kind = option.linkKind;
        rec.timestamp = System.currentTimeMillis();

        // Store per-episode link for episode-level access
        if (option.hasEpisodeId()) {
            // Episode links are keyed by option.episodeId, while the series record below and movie
            // links are keyed by item.id.
            store.putString("ll_e_" + option.episodeId, gson.toJson(rec));
            // Store series season info
            SeriesRecord newInfo = new SeriesRecord();
            newInfo.seasonId = item.seasonId;
            newInfo.seasonNumber = item.seasonNumber;
            newInfo.seasonTitle = item.seasonTitle;
            newInfo.episodeId = option.episodeId;
            newInfo.episodeNumber = option.episodeNumber;
            // Each saved episode overwrites the series record, so only the latest season and
            // episode are kept.
            store.putString("ll_s_" + item.id, gson.toJson(newInfo));
        } else {
            store.putString("ll_m_" + item.id, gson.toJson(rec));
        }
    }

    public SeriesRecord getSeriesInfo(String title) {
        // The key is built from the argument exactly as passed; a record is found only when that
        // string equals the item.id used in saveLink.
        return readJson("ll_s_" + title, SeriesRecord.class);
    }

    // ---- Private helper ----

    private <T> T readJson(String key, Class<T> cls) {
        String value = store.getString(key);
        // An empty string counts as absent, the same as a missing key.
        if (value == null || value.isEmpty()) return null;
        try { return gson.fromJson(value, cls); } catch (JsonSyntaxException e) {
            // Drop the corrupt entry
            store.remove(key);
            // The caller sees null, just as if nothing had been stored.
            return null;
        }
    }
}
