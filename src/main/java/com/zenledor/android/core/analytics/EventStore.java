package com.zenledor.android.core.analytics;

import java.util.List;

/**
 * Storage backend for the analytics event queue.
 */
public interface EventStore {

    /**
     * Deletes the queued events with these sequence numbers; an empty list deletes nothing.
     */
    void deleteByIds(List seqs);

    /** Up to {@code limit} queued events as {@code (seq, json)} values. */
    List load(int limit);

    int count();

    /** Drops the entire queue. */
    void clear();

    /** Removes queued events up to {@code seq}. */
    void removeUpTo(long seq);

    /** Returns the number of events dropped since the last call and resets it. */
    int takeDropped();

    /**
     * Stores one event and returns the sequence number it was stored under.
     */
    long append(PayloadFormatter formatter);

    /** Builds the payload for the sequence number it will be stored under. */
    interface PayloadFormatter {
        /**
         * Called before the event is stored, so the payload can embed its own sequence.
         */
        String format(long seq);
    }
}
