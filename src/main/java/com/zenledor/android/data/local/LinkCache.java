package com.zenledor.android.data.local;

import q6.m_2;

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
        @r6.c_2("link_id")
        public long linkId;
        @r6.c_2("server_id")
        public long serverId;
        @r6.c_2("resolution_id")
        public int resolutionId;
        @r6.c_2("kind")
        public String kind;
        @r6.c_2("at")
        public long timestamp;
    }

    /** Last used season and episode of a series. */
    public static final class SeriesRecord {
        @r6.c_2("season_id")
        public long seasonId;
        @r6.c_2("season_number")
        public int seasonNumber;
        @r6.c_2("season_title")
        public String seasonTitle;
        @r6.c_2("episode_id")
        public long episodeId;
        @r6.c_2("episode_number")
        public int episodeNumber;
    }

    private final PreferenceStore store;
    private final q6.d_2 gson = new q6.d_2();

    public LinkCache(PreferenceStore store) {
        this.store = store;
    }

    public LinkRecord getEpisodeLink(long episodeId) {
        // For example, episode 5 is read from "ll_e_5" and movie "abc" from "ll_m_abc".
        return readJson("ll_e_" + episodeId, LinkRecord.class);
    }

    public LinkRecord getMovieLink(String movieUid) {
        return readJson("ll_m_" + movieUid, LinkRecord.class);
    }

    /** Create LinkRecord from MediaItem + PlaybackOption and persist it. */
    public void saveLink(MediaItem item, PlaybackOption option) {
        LinkRecord rec = new LinkRecord();
        rec.linkId = option.startPosition;
        rec.serverId = option.size;
        rec.resolutionId = option.quality;
        rec.kind = option.provider;
        // Wall-clock milliseconds at save time.
        rec.timestamp = System.currentTimeMillis();

        // Store per-episode link for episode-level access
        if (option.hasResumePosition()) {
            store.putString2("ll_e_" + option.resumePosition, gson.t(rec));
            // Store series season info
            SeriesRecord newInfo = new SeriesRecord();
            newInfo.seasonId = item.lengthSeconds;
            newInfo.seasonNumber = item.episodeNumber;
            newInfo.seasonTitle = item.episodeTitle;
            newInfo.episodeId = option.resumePosition;
            newInfo.episodeNumber = option.index;
            // Keyed by item.title, so the latest episode save for a title replaces the earlier
            // one. getSeriesInfo must be given the same title.
            store.putString2("ll_s_" + item.title, gson.t(newInfo));
        } else {
            store.putString2("ll_m_" + item.title, gson.t(rec));
        }
    }

    public SeriesRecord getSeriesInfo(String title) {
        return readJson("ll_s_" + title, SeriesRecord.class);
    }

    // ---- Private helper ----

    private <T> T readJson(String key, Class<T> cls) {
        String value = store.getString(key);
        // A missing or empty entry reads as null.
        if (value == null || value.isEmpty()) return null;
        // An entry that fails to parse is removed, so later reads return null without parsing
        // again.
        try { return gson.i(value, cls); } catch (m_2 e) {
            // Drop the corrupt entry
            store.remove2(key);
            return null;
        }
    }
}
