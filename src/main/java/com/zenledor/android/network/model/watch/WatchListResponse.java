/*
 * Gson model of a page of watch history: status, server time, a has_more flag and item cards, each
 * with a title, a poster and an optional progress block. items() gives callers a non-null list to
 * iterate.
 */
package com.zenledor.android.network.model.watch;

import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class WatchListResponse {

    @SerializedName("status")
    public String status;

    @SerializedName("server_time")
    public long serverTime;

    @SerializedName("has_more")
    public boolean hasMore;

    /**
     * May be null when the JSON omits items; read it through items() to avoid that case.
     */
    @SerializedName("items")
    public List<Card> items;

    /**
     * Items of the given list response.
     *
     * @return A non-null list of items when the response has items, otherwise an empty list.
     */
    public List<Card> items() {
        return items == null ? Collections.<Card>emptyList() : items;
    }

    /** Card of one watch history item. */
    public static class Card {

        @SerializedName("videos_id")
        public String videosId;

        /**
         * Kept as a string rather than a boolean, so it is read as text rather than as a true or
         * false value.
         */
        @SerializedName("is_tvseries")
        public String isTvseries;

        @SerializedName("title")
        public String title;

        @SerializedName("poster_url")
        public String posterUrl;

        /**
         * Null when the card has no progress object, so its fields are then unavailable rather
         * than zero.
         */
        @SerializedName("progress")
        public Progress progress;
    }

    /** Per-item progress block. */
    public static class Progress {

        @SerializedName("position_sec")
        public long positionSec;

        @SerializedName("duration_sec")
        public long durationSec;

        @SerializedName("season")
        public int season;

        @SerializedName("episode")
        public int episode;

        @SerializedName("episode_id")
        public long episodeId;

        @SerializedName("link_id")
        public long linkId;

        @SerializedName("link_type")
        public String linkType;

        @SerializedName("updated_at")
        public long updatedAt;

        @SerializedName("source")
        public String source;

        /**
         * completed and next_up default to false when the JSON leaves them out.
         */
        @SerializedName("completed")
        public boolean completed;

        @SerializedName("next_up")
        public boolean nextUp;
    }
}
