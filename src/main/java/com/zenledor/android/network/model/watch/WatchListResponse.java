package com.zenledor.android.network.model.watch;

import java.util.Collections;
import java.util.List;

import r6.c_2;

public class WatchListResponse {

    @c_2("status")
    public String status;

    @c_2("server_time")
    public long serverTime;

    @c_2("has_more")
    public boolean hasMore;

    /**
     * May be null. Read it through items() to get an empty list instead.
     */
    @c_2("items")
    public List<Card> items;

    /**
     * Items of the given list response.
     *
     * @return A non-null list of items when the response has items, otherwise an empty list.
     */
    public List<Card> items() {
        // The empty list returned here is immutable, so don't add to it.
        return items == null ? Collections.<Card>emptyList() : items;
    }

    /** Card of one watch history item. */
    public static class Card {

        @c_2("videos_id")
        public String videosId;

        /**
         * A string, not a boolean. Callers compare its text.
         */
        @c_2("is_tvseries")
        public String isTvseries;

        @c_2("title")
        public String title;

        @c_2("poster_url")
        public String posterUrl;

        @c_2("progress")
        public Progress progress;
    }

    /** Per-item progress block. */
    public static class Progress {

        /**
         * Primitive fields read 0 or false when the server leaves them out.
         */
        @c_2("position_sec")
        public long positionSec;

        @c_2("duration_sec")
        public long durationSec;

        @c_2("season")
        public int season;

        @c_2("episode")
        public int episode;

        @c_2("episode_id")
        public long episodeId;

        @c_2("link_id")
        public long linkId;

        @c_2("link_type")
        public String linkType;

        @c_2("updated_at")
        public long updatedAt;

        @c_2("source")
        public String source;

        @c_2("completed")
        public boolean completed;

        @c_2("next_up")
        public boolean nextUp;
    }
}
