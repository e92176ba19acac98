package com.zenledor.android.network.model.tv;

import java.util.List;

import r6.c_2;

/**
 * Playback report of the TV player.
 */
public class TvReport {

    /**
     * Known values of state. Compare them with equals.
     */
    public static final String PAUSED = "paused";
    public static final String PLAYING = "playing";
    public static final String ERROR = "error";
    public static final String NEEDS_GESTURE = "needs_gesture";

    @c_2("state")
    public String state;

    @c_2("pos")
    public double pos;

    @c_2("dur")
    public double dur;

    @c_2("vol")
    public double vol;

    @c_2("muted")
    public boolean muted;

    @c_2("fill")
    public boolean fill;

    @c_2("title")
    public String title;

    @c_2("subtitle_line")
    public String subtitleLine;

    @c_2("tracks")
    public Tracks tracks;

    @c_2("media")
    public Media media;

    /**
     * The lists may be null when the player sends none.
     */
    public static class Tracks {

        @c_2("audio")
        public List<TvTrack> audio;

        @c_2("text")
        public List<TvTrack> text;

        @c_2("audio_active")
        public String audioActive;

        @c_2("text_active")
        public String textActive;
    }

    /**
     * season, episode, episodeId and linkId are boxed, so null means absent. mediaId is primitive
     * and reads 0 when absent.
     */
    public static class Media {

        @c_2("media_type")
        public String mediaType;

        @c_2("media_id")
        public long mediaId;

        @c_2("season")
        public Integer season;

        @c_2("episode")
        public Integer episode;

        @c_2("episode_id")
        public Long episodeId;

        @c_2("link_id")
        public Long linkId;
    }

    /**
     * Creates a field-by-field copy of the current report, including the
     * nested tracks sub-object.
     */
    public TvReport copy() {
        // The copy is only partly deep. media is shared with this report, so changing a field of
        // r.media also changes the original. tracks gets a new holder, but its audio and text
        // lists are the same list objects.
        TvReport r = new TvReport();
        r.state = this.state;
        r.pos = this.pos;
        r.dur = this.dur;
        r.vol = this.vol;
        r.muted = this.muted;
        r.fill = this.fill;
        r.title = this.title;
        r.subtitleLine = this.subtitleLine;
        r.media = this.media;

        // A null tracks stays null in the copy.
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
        // A null media counts as not a series.
        return media != null && "series".equals(media.mediaType);
    }
}
