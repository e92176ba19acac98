/*
 * Immutable result that tells the play button what to do. The kind picks the action, and the
 * numeric fields carry the season, episode, position and duration that action needs.
 */
package app.details2;

/**
 * What the details play button does: play, resume, or start / continue / go to the next episode
 * of a series, or nothing when unavailable or locked. Positions are in seconds.
 */
public final class PlayState {

    public enum PlayStateKind {
        PLAY,
        RESUME,
        SERIES_FIRST,
        SERIES_NEXT,
        SERIES_RESUME,
        UNAVAILABLE,
        LOCKED
    }

    public final PlayStateKind kind;
    public final long seasonId;
    public final int seasonNumber;
    public final int episodeNumber;
    public final long episodeId;
    public final long position;
    public final long duration;

    public PlayState(PlayStateKind kind, long seasonId, int seasonNumber, int episodeNumber,
            long episodeId, long position, long duration) {
        this.kind = kind;
        this.seasonId = seasonId;
        this.seasonNumber = seasonNumber;
        this.episodeNumber = episodeNumber;
        this.episodeId = episodeId;
        this.position = position;
        this.duration = duration;
    }

    /** A state of the given kind with no season, episode or position. */
    public static PlayState of(PlayStateKind kind) {
        // Every numeric field is 0 here, so a state built this way carries no real season, episode
        // or position and callers should not read them as one.
        return new PlayState(kind, 0L, 0, 0, 0L, 0L, 0L);
    }
}
