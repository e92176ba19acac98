package com.zenledor.android.network.model.watch;

import r6.c_2;

/** A single watched history item sent as part of a batch. */
public class WatchItemDto {

    /**
     * season, episode and the ids are primitives. Unset ones hold 0, for example season and
     * episode on a movie.
     */
    @c_2("media_type")
    public String mediaType;

    @c_2("media_id")
    public String mediaId;

    @c_2("season")
    public int season;

    @c_2("episode")
    public int episode;

    @c_2("episode_id")
    public long episodeId;

    @c_2("position_sec")
    public long positionSec;

    @c_2("duration_sec")
    public long durationSec;

    @c_2("link_id")
    public long linkId;

    @c_2("link_type")
    public String linkType;

    @c_2("at")
    public long at;
}
