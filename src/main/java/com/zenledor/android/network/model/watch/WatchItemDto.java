/*
 * Gson model of one watch-progress entry: media identity, season and episode, position and
 * duration in seconds, link details and a time stamp. Primitive fields always serialize, as 0 when
 * unset, while null strings are omitted under Gson's defaults.
 */
package com.zenledor.android.network.model.watch;

import com.google.gson.annotations.SerializedName;

/** A single watched history item sent as part of a batch. */
public class WatchItemDto {

    @SerializedName("media_type")
    public String mediaType;

    @SerializedName("media_id")
    public String mediaId;

    @SerializedName("season")
    public int season;

    @SerializedName("episode")
    public int episode;

    @SerializedName("episode_id")
    public long episodeId;

    @SerializedName("position_sec")
    public long positionSec;

    @SerializedName("duration_sec")
    public long durationSec;

    @SerializedName("link_id")
    public long linkId;

    @SerializedName("link_type")
    public String linkType;

    @SerializedName("at")
    public long at;
}
