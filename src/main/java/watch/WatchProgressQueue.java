/*
 * Storage contract for progress not yet sent. getPending returns a bounded, oldest-first batch,
 * and markSynced takes the ids of rows that went through; clearPending empties the queue.
 */
package watch;

import java.util.List;

/**
 * Outbox of watch progress still to be sent to the server (the watch_outbox table), oldest first.
 */
public interface WatchProgressQueue {

    /** One queued progress report. Times are in seconds, at in epoch seconds. */
    final class Pending {
        /**
         * Queue row id, the value WatchBatches.keysOf collects for markSynced.
         */
        public long id;
        public String mediaType;
        public String mediaId;
        public long episodeId;
        public int season;
        public int episode;
        public String linkType;
        public long linkId;
        public long positionSec;
        public long durationSec;
        public long at;
    }

    /** At most limit rows, oldest first. */
    List<Pending> getPending(int limit);

    /** Drops the given queue ids (see WatchBatches.keysOf). */
    void markSynced(List<Long> ids);

    void clearPending();
}
