/*
 * Keeps the analytics event queue in a database through its DAO, with two named counters stored
 * beside the events: next_seq hands out sequence numbers and dropped counts evicted events. append
 * and takeDropped run their read-modify-write steps inside one database transaction each and pass
 * their results out through one-element arrays, because the lambdas cannot assign a local. The
 * other methods forward straight to the DAO.
 */
package com.zenledor.android.core.analytics;

import analytics.events.AnalyticsDao;
import analytics.events.QueuedEvent;
import analytics.events.TimedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Event queue kept in {@link AnalyticsDatabase}. The {@code next_seq} and
 * {@code dropped} counters are stored next to the events.
 */
final class DatabaseEventStore implements EventStore {

    private final AnalyticsDatabase database;
    private final AnalyticsDao queue;
    private final int maxSize;

    DatabaseEventStore(AnalyticsDatabase queueDatabase, int maxQueueSize) {
        this.database = queueDatabase;
        this.queue = queueDatabase.getDao();
        this.maxSize = maxQueueSize;
    }

    @Override
    public void deleteByIds(List seqs) {
        // An empty list returns early, so the DAO is never called with nothing to delete.
        if (seqs.isEmpty()) {
            return;
        }
        queue.deleteByIds(seqs);
    }

    @Override
    public List load(int max) {
        List events = new ArrayList<>();
        // Each stored row becomes a TimedValue of its sequence number and JSON, in the order the
        // DAO returns them.
        for (QueuedEvent event : queue.getEvents(max)) {
            events.add(new TimedValue(event.seq, event.json));
        }
        return events;
    }

    @Override
    public int count() {
        return queue.count();
    }

    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public void removeUpTo(long seq) {
        queue.deleteUpTo(seq);
    }

    @Override
    public int takeDropped() {
        final int[] dropped = new int[1];
        // Read and reset in one transaction.
        database.runInTransaction(() -> drainDropped(dropped));
        return dropped[0];
    }

    private void drainDropped(int[] dropped) {
        Long droppedCount = queue.getCounter("dropped");
        // A stored count above Integer.MAX_VALUE is clamped. A missing counter reads as 0.
        dropped[0] = droppedCount == null ? 0 : (int) Math.min(Integer.MAX_VALUE, droppedCount);
        queue.upsertCounter(new StampedValue("dropped", 0L));
    }

    @Override
    public long append(PayloadFormatter formatter) {
        final long[] seq = new long[1];
        // Sequence, insert and cap enforcement in one transaction.
        database.runInTransaction(() -> appendEvent(seq, formatter));
        return seq[0];
    }

    private void appendEvent(long[] seq, PayloadFormatter formatter) {
        Long storedSeq = queue.getCounter("next_seq");
        // With no stored counter the first event gets 1 and the counter becomes 2. Later events
        // continue from there.
        seq[0] = storedSeq == null ? 1L : storedSeq;
        queue.upsertCounter(new StampedValue("next_seq", seq[0] + 1L));

        QueuedEvent event = new QueuedEvent();
        event.seq = seq[0];
        // The formatter sees the sequence number before the insert, so the payload can carry its
        // own number.
        event.json = formatter.format(seq[0]);
        event.createdAt = System.currentTimeMillis();
        queue.insertEvent(event);

        // Evict the events above maxSize and add them to the dropped counter.
        int overflow = queue.count() - maxSize;
        if (overflow > 0) {
            // The number actually removed is added, not the overflow. For example, maxSize 1000
            // and 1003 rows give overflow 3. If dropped was 5, it becomes 5 plus the rows
            // deleteOldest reports.
            int removed = queue.deleteOldest(overflow);
            Long dropped = queue.getCounter("dropped");
            queue.upsertCounter(new StampedValue("dropped",
                    (dropped == null ? 0L : dropped) + removed));
        }
    }

}
