/*
 * Keeps install results in one LiveData shared by the whole process. post may run on any thread,
 * since postValue delivers on the main thread. A screen keeps the last sequence it handled and
 * skips events at or below it, because LiveData hands its latest value to every new observer.
 */
package com.zenledor.android.feature.update;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Results of update installs, as the system installer reports them. Each event carries a
 * sequence number that only grows, so a screen handles each event once.
 */
public final class UpdateEvents {

    public enum Result { SUCCESS, ABORTED, CONFLICT, STORAGE, FAILED, FALLBACK }

    public static final class UpdateEvent {
        public final long sequence;
        public final Result result;

        UpdateEvent(long sequence, Result result) {
            this.sequence = sequence;
            this.result = result;
        }
    }

    private static final MutableLiveData<UpdateEvent> events = new MutableLiveData<>();
    private static final AtomicLong sequence = new AtomicLong();

    private UpdateEvents() {
    }

    public static LiveData<UpdateEvent> getEvents() {
        return events;
    }

    static void post(Result result) {
        // The first event gets sequence 1. Posts made before the main thread runs can merge, and
        // only the latest is delivered.
        events.postValue(new UpdateEvent(sequence.incrementAndGet(), result));
    }
}
