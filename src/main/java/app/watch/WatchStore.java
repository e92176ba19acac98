package app.watch;

import androidx.lifecycle.LiveData;

import java.util.List;

import watch.WatchProgressQueue;

/**
 * Local watch progress (the watch_progress table, one row per title or episode) and the outbox
 * of reports still to be sent. Types are "movie" or "series"; see EpisodeProgress for units.
 */
public interface WatchStore extends WatchProgressQueue {

    /** Every row, most recent first. Blocking. */
    List<EpisodeProgress> getItems();

    /**
     * Stores the server's rows over the local ones; a local row updated later than the server's is
     * kept, so progress not yet synced is not lost.
     */
    void replaceItems(List<EpisodeProgress> items);

    /**
     * The server's continue-watching list as of at (device time). When complete, local titles
     * it leaves out, older than at and with nothing queued, leave the continue list.
     */
    void setContinueWatching(List<EpisodeProgress> items, boolean complete, long at);

    /** Removes every row of one title, queued reports included. */
    void remove(String type, String id);

    /** Removes all progress and queued reports. */
    void clear();

    /** Makes observers of the lists read again. */
    void invalidate();

    /** Stores one playback report and queues it for the server. */
    void saveProgress(EpisodeProgress progress, String linkType, long linkId);

    /** The row of one title or episode, or null. Blocking. */
    EpisodeProgress getProgress(String type, String id, long episodeId);

    /** The link last played for one title or episode, or null. Blocking. */
    Long getLinkId(String type, String id, long episodeId);

    /** Titles started and not finished (or with a next episode), most recent first. */
    LiveData<List<EpisodeProgress>> getContinueWatching();

    /** Every row, most recent first. */
    LiveData<List<EpisodeProgress>> getWatchHistory();

    /** Rows of one title (its episodes for a series). */
    LiveData<List<EpisodeProgress>> progressFor(String type, String id);

    /** Number of titles in the continue list. */
    LiveData<Integer> continueCount();
}
