/*
 * Helps send the progress outbox in pieces. partition cuts the pending list into chunks, and
 * keysOf turns a chunk of WatchProgressQueue.Pending rows into the ids that markSynced takes.
 */
package watch;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits queued progress into request-sized chunks and collects their queue ids.
 */
public final class WatchBatches {

    private WatchBatches() {
    }

    /** Consecutive sublists of at most size items; 120 items in 50s give 50, 50 and 20. */
    public static List<List> partition(List items, int size) {
        List<List> chunks = new ArrayList<>();
        for (int start = 0; start < items.size(); start += size) {
            // The chunks are subList views, not copies, so the source list must not change
            // structurally while they are in use.
            chunks.add(items.subList(start, Math.min(items.size(), start + size)));
        }
        return chunks;
    }

    public static List<Long> keysOf(List pending) {
        List<Long> ids = new ArrayList<>(pending.size());
        for (Object row : pending) {
            ids.add(((WatchProgressQueue.Pending) row).id);
        }
        return ids;
    }
}
