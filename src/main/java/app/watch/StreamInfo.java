/*
 * Immutable description of one playback, built only through the static factories because the
 * constructor is private. Its key is a StreamKey made from type, media id and episode id. Season,
 * episode and link id are kept unchanged beside it.
 */
package app.watch;

import watch.StreamKey;

/**
 * What is being played, as its watch progress is stored: the row key (type, media id, episode
 * id), season and episode numbers and the link id.
 */
public final class StreamInfo {
    /** Key of the watch-progress row. */
    public final StreamKey id;
    /** The same key, under the name lookups use. */
    public final StreamKey key;
    /** Episode id, 0 for a movie. */
    public final long parentId;
    /** Season number. */
    public final int number;
    /** Episode number. */
    public final int subNumber;
    /** Id of the link being played. */
    public final long extraId;

    private StreamInfo(String mediaType, String mediaId, long episodeId, int season, int episode, long linkId) {
        // id and key hold the same StreamKey instance, so lookups may use either one.
        this.id = this.key = new StreamKey(mediaType, mediaId, episodeId);
        this.parentId = episodeId;
        this.number = season;
        this.subNumber = episode;
        this.extraId = linkId;
    }

    public static StreamInfo create(String mediaType, String mediaId, long episodeId, int season, int episode, long linkId) {
        return new StreamInfo(mediaType, mediaId, episodeId, season, episode, linkId);
    }

    /**
     * of and create are interchangeable, and both end in the private constructor.
     */
    public static StreamInfo of(String mediaType, String mediaId, long episodeId, int season, int episode, long linkId) {
        return create(mediaType, mediaId, episodeId, season, episode, linkId);
    }
}
