/*
 * Wraps another WatchStore, normally the DAO, and adds threading and sync. Writes such as saves,
 * merges, removals and clear are posted to the executor. After a playback report is stored, a sync
 * is scheduled if the user is signed in. Reads, LiveData and the outbox methods call the delegate
 * directly, so the blocking ones must still run off the main thread. A read made right after a
 * write may run before the executor has applied that write.
 */
package app.watch;

import androidx.lifecycle.LiveData;

import app.util.Clock;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import watch.StreamKey;

/**
 * The app's watch store: reads come from the database, writes run one at a time on the executor,
 * and a new playback report schedules a sync while signed in.
 */
public final class WatchSyncStore implements WatchStore {

    /** What the player reports besides the position: the title and the link played. */
    public static final class ProgressRecord {
        public final String title;
        public final String posterUrl;
        public final String trackId;
        public final String trackName;
        public final long episodeId;
        public final int season;
        public final int episode;
        public final long linkId;

        /**
         * Fields are kept as given. saveProgress uses trackName as the link type, linkId as the
         * link, and season and episode for the row, but takes the episode id from the StreamKey.
         */
        public ProgressRecord(String title, String posterUrl, String trackId, String trackName,
                              long episodeId, int season, int episode, long linkId) {
            this.title = title;
            this.posterUrl = posterUrl;
            this.trackId = trackId;
            this.trackName = trackName;
            this.episodeId = episodeId;
            this.season = season;
            this.episode = episode;
            this.linkId = linkId;
        }
    }

    /** Receives a lookup's result (null when nothing is stored), on the store's thread. */
    public interface ResultCallback {
        /**
         * loadProgress passes an EpisodeProgress and query passes a Long, so the receiver casts
         * according to which method it called.
         */
        void onResult(Object value);
    }

    private final WatchStore dao;
    private final BooleanSupplier signedIn;
    /**
     * Run on the executor thread after a report is stored, and only while signedIn is true.
     */
    private final Runnable scheduleSync;
    private final Executor executor;
    private final Clock clock;

    public WatchSyncStore(WatchStore dao, BooleanSupplier signedIn, Runnable scheduleSync,
                          Executor executor, Clock clock) {
        this.dao = dao;
        this.signedIn = signedIn;
        this.scheduleSync = scheduleSync;
        this.executor = executor;
        this.clock = clock;
    }

    /**
     * positionMs and durationMs are the player's; 95% watched counts as finished. A negative
     * duration (unknown) is stored as 0.
     */
    public void saveProgress(StreamKey key, ProgressRecord record, long positionMs, long durationMs) {
        EpisodeProgress p = new EpisodeProgress();
        p.type = key.mediaType;
        p.id = key.mediaId;
        p.episodeId = key.episodeId;
        p.season = record.season;
        p.episode = record.episode;
        // Milliseconds become whole seconds by truncation after negatives are clamped to 0: 5999
        // ms gives 5.
        p.position = Math.max(0L, positionMs) / 1000L;
        p.duration = Math.max(0L, durationMs) / 1000L;
        // The 95% test uses integer division on whole seconds. A duration of 6000 sets the
        // threshold at 5700, and a duration of 59 sets it at 56 (5605 / 100). An unknown duration
        // never finishes.
        p.finished = p.duration > 0 && p.position >= p.duration * 95 / 100;
        p.updatedAt = clock.now();
        p.source = "app";
        p.title = record.title;
        p.imageUrl = record.posterUrl;
        // Goes through the asynchronous overload below, so this returns before anything is stored.
        saveProgress(p, record.trackName, record.linkId);
    }

    /** The stored EpisodeProgress of key, or null. */
    public void loadProgress(StreamKey key, ResultCallback callback) {
        // Runs on the executor, so the callback is called on the executor's thread, not the
        // caller's.
        executor.execute(() -> callback.onResult(dao.getProgress(key.mediaType, key.mediaId, key.episodeId)));
    }

    /** The Long id of the link last played for key, or null. */
    public void query(StreamKey key, ResultCallback callback) {
        executor.execute(() -> callback.onResult(dao.getLinkId(key.mediaType, key.mediaId, key.episodeId)));
    }

    /** The size of the continue-watching list. */
    public LiveData<Integer> asLiveData() {
        // This is the same LiveData that continueCount returns.
        return continueCount();
    }

    @Override
    public void saveProgress(EpisodeProgress progress, String linkType, long linkId) {
        executor.execute(() -> {
            dao.saveProgress(progress, linkType, linkId);
            // Checked after the write, so a scheduled sync finds the new outbox entry. Reports
            // made while signed out stay in the outbox.
            if (signedIn.getAsBoolean()) scheduleSync.run();
        });
    }

    @Override
    public List<EpisodeProgress> getItems() {
        return dao.getItems();
    }

    @Override
    public void replaceItems(List<EpisodeProgress> items) {
        // items is read later on the executor, so the caller must not change the list after this
        // call.
        executor.execute(() -> dao.replaceItems(items));
    }

    @Override
    public void setContinueWatching(List<EpisodeProgress> items, boolean complete, long at) {
        executor.execute(() -> dao.setContinueWatching(items, complete, at));
    }

    @Override
    public void remove(String type, String id) {
        executor.execute(() -> dao.remove(type, id));
    }

    @Override
    public void clear() {
        executor.execute(dao::clear);
    }

    @Override
    public void invalidate() {
        // Not posted to the executor, so observers are notified at once.
        dao.invalidate();
    }

    @Override
    public EpisodeProgress getProgress(String type, String id, long episodeId) {
        // Synchronous and blocking, and it doesn't wait for writes still queued on the executor.
        return dao.getProgress(type, id, episodeId);
    }

    @Override
    public Long getLinkId(String type, String id, long episodeId) {
        return dao.getLinkId(type, id, episodeId);
    }

    @Override
    public List<Pending> getPending(int limit) {
        return dao.getPending(limit);
    }

    @Override
    public void markSynced(List<Long> ids) {
        dao.markSynced(ids);
    }

    @Override
    public void clearPending() {
        dao.clearPending();
    }

    @Override
    public LiveData<List<EpisodeProgress>> getContinueWatching() {
        return dao.getContinueWatching();
    }

    @Override
    public LiveData<List<EpisodeProgress>> getWatchHistory() {
        return dao.getWatchHistory();
    }

    @Override
    public LiveData<List<EpisodeProgress>> progressFor(String type, String id) {
        return dao.progressFor(type, id);
    }

    @Override
    public LiveData<Integer> continueCount() {
        return dao.continueCount();
    }
}
