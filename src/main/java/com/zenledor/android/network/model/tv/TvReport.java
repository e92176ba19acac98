/*
 * Gson model of a TV player's playback snapshot: a state string, position, duration, volume, mute
 * and fill flags, titles, nested track lists and media identity. copy builds a new report with a
 * fresh tracks holder, and isSeries tests the media type.
 */
package com.zenledor.android.network.model.tv;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Playback report of the TV player.
 */
public class TvReport {

    public static final String PAUSED = "paused";
    public static final String PLAYING = "playing";
    public static final String ERROR = "error";
    public static final String NEEDS_GESTURE = "needs_gesture";

    @SerializedName("state")
    public String state;

    @SerializedName("pos")
    public double pos;

    @SerializedName("dur")
    public double dur;

    @SerializedName("vol")
    public double vol;

    @SerializedName("muted")
    public boolean muted;

    @SerializedName("fill")
    public boolean fill;

    @SerializedName("title")
    public String title;

    @SerializedName("subtitle_line")
    public String subtitleLine;

    @SerializedName("tracks")
    public Tracks tracks;

    @SerializedName("media")
    public Media media;

    public static class Tracks {

        @SerializedName("audio")
        public List<TvTrack> audio;

        @SerializedName("text")
        public List<TvTrack> text;

        @SerializedName("audio_active")
        public String audioActive;

        @SerializedName("text_active")
        public String textActive;
    }

    public static class Media {

        @SerializedName("media_type")
        public String mediaType;

        @SerializedName("media_id")
        public long mediaId;

        /**
         * Boxed, so season, episode, episode_id and link_id stay null when the JSON omits them,
         * unlike media_id, which falls back to 0.
         */
        @SerializedName("season")
        public Integer season;

        @SerializedName("episode")
        public Integer episode;

        @SerializedName("episode_id")
        public Long episodeId;

        @SerializedName("link_id")
        public Long linkId;
    }

    /**
     * Creates a field-by-field copy of the current report, including the
     * nested tracks sub-object.
     */
    public TvReport copy() {
        TvReport r = new TvReport();
        r.state = this.state;
        r.pos = this.pos;
        r.dur = this.dur;
        r.vol = this.vol;
        r.muted = this.muted;
        r.fill = this.fill;
        r.title = this.title;
        r.subtitleLine = this.subtitleLine;
        // Media is shared by reference, so changes made through r.media also show in this report.
        r.media = this.media;

        // A null tracks stays null in the copy; otherwise a new Tracks is built, but its audio and
        // text lists are the same list objects as the source's.
        if (this.tracks != null) {
            r.tracks = new Tracks();
            r.tracks.audio = this.tracks.audio;
            r.tracks.text = this.tracks.text;
            r.tracks.audioActive = this.tracks.audioActive;
            r.tracks.textActive = this.tracks.textActive;
        }

        return r;
    }

    /**
     * Returns {@code true} if the media is a TV series.
     */
    public boolean isSeries() {
        // A null media, or any type other than the exact string "series", gives false.
        return media != null && "series".equals(media.mediaType);
    }
}
