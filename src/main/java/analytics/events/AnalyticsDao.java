/*
 * Declares the storage operations for a queue of serialized analytics events keyed by sequence
 * number and a table of named counters.
 */
package analytics.events;

import com.zenledor.android.core.analytics.StampedValue;

import java.util.List;

public interface AnalyticsDao {
    int count();

    void clear();

    void deleteByIds(List list);

    void deleteUpTo(long maxSeq);

    int deleteOldest(int limit);

    List<QueuedEvent> getEvents(int limit);

    Long getCounter(String name);

    void upsertCounter(StampedValue counter);

    void insertEvent(QueuedEvent event);
}
