package com.zenledor.android.network.model.downloads;

import r6.c_2;

/**
 * One item of the site's download queue.
 */
public class SiteDownloadItem {

    /**
     * This id is the value AckBody sends back.
     */
    @c_2("id") public long id;
    @c_2("title") public String title;
    /**
     * Numbers and ids are primitives, so unset ones read 0, not null.
     */
    @c_2("episode_number") public int episodeNumber;
    @c_2("season_number") public int seasonNumber;
    @c_2("type") public String type;
    @c_2("resolution") public String resolution;
    @c_2("quality") public String quality;
    @c_2("poster_url") public String posterUrl;
    @c_2("size_label") public String sizeLabel;
    @c_2("media_id") public long mediaId;
    @c_2("link_id") public long linkId;
    @c_2("added_at") public long addedAt;
    @c_2("season_id") public long seasonId;
    @c_2("episode_id") public long episodeId;
    @c_2("season_title") public String seasonTitle;
}
