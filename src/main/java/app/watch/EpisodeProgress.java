/*
 * Plain holder for one watch-progress row, with null-tolerant helpers that turn a row into display
 * values. WatchDao fills these fields from the database and writes them back, and WatchSyncStore
 * builds one for each player report. In every helper the finished flag overrides the position.
 */
package app.watch;

/**
 * Watch progress of one title or episode (a row of the watch_progress table): what was watched,
 * where playback stopped and when. Times are in seconds, updatedAt in epoch milliseconds.
 */
public class EpisodeProgress {

    /** Media type key ("movie", "series"). */
    public String type;
    /** Media id. */
    public String id;
    /** Episode id, 0 for a movie. */
    public long episodeId;
    public int season;
    public int episode;
    public long position;
    public long duration;
    public boolean finished;
    public long updatedAt;
    /** Where the entry was recorded ("app", "web"). */
    public String source;
    public String title;
    public String imageUrl;
    /** True when the next episode should be offered instead of this one. */
    public boolean needsNext;

    public enum State {
        IN_PROGRESS,
        COMPLETED
    }

    /** COMPLETED, IN_PROGRESS once playback has moved, else null (also for null). */
    public static State stateOf(EpisodeProgress progress) {
        if (progress == null) return null;
        if (progress.finished) return State.COMPLETED;
        // An unfinished entry still at position 0 counts as not started, so it gets no state.
        return progress.position > 0L ? State.IN_PROGRESS : null;
    }

    /** Duration in whole minutes, 0 when unknown. */
    public static long durationOf(EpisodeProgress progress) {
        // Rounds to the nearest minute: 5400 s gives 90, 89 s gives 1.48 and so 1, and 29 s gives
        // 0.
        return progress == null || progress.duration <= 0L ? 0L : Math.round(progress.duration / 60.0);
    }

    /** Watched share between 0 and 1; a finished entry gives 1. */
    public static float fractionOf(EpisodeProgress progress) {
        if (progress == null) return 0f;
        if (progress.finished) return 1f;
        // Clamped to 0–1: position 7200 with duration 6000 gives 1.2, returned as 1. An unknown
        // duration of 0 or less gives 0.
        return progress.duration > 0L
                ? Math.min(1f, Math.max(0f, (float) progress.position / progress.duration)) : 0f;
    }
}
