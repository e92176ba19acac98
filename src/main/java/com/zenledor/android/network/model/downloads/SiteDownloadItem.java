/*
 * Gson model of one queued download. Its id is the value AckBody sends back to acknowledge the
 * item.
 */
package com.zenledor.android.network.model.downloads;

import com.google.gson.annotations.SerializedName;

/**
 * One item of the site's download queue.
 */
public class SiteDownloadItem {

    @SerializedName("id") public long id;
    @SerializedName("title") public String title;
    @SerializedName("episode_number") public int episodeNumber;
    @SerializedName("season_number") public int seasonNumber;
    @SerializedName("type") public String type;
    @SerializedName("resolution") public String resolution;
    @SerializedName("quality") public String quality;
    @SerializedName("poster_url") public String posterUrl;
    @SerializedName("size_label") public String sizeLabel;
    @SerializedName("media_id") public long mediaId;
    @SerializedName("link_id") public long linkId;
    /**
     * The numeric fields are primitives, so any absent key reads as 0; a seasonId or episodeId of
     * 0 can't be told apart from a missing value.
     */
    @SerializedName("added_at") public long addedAt;
    @SerializedName("season_id") public long seasonId;
    @SerializedName("episode_id") public long episodeId;
    @SerializedName("season_title") public String seasonTitle;
}
