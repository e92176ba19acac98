package app.network;

import app.settings2.PreferenceStore;

import app.util.Clock;

/**
 * Tracks the offset between the device clock and the server clock.
 *
 * <p>The offset is persisted so it applies after a restart, before any new server time has been
 * seen.
 */
public class ServerClock {

    private static final String PREF_OFFSET_SECONDS = "clock_offset_s";

    private final Clock clock;
    private final PreferenceStore store;
    /**
     * Whole seconds only; volatile so the unsynchronized getters see updates.
     */
    private volatile long offsetSeconds;

    public ServerClock(PreferenceStore store, Clock clock) {
        this.clock = clock;
        this.store = store;
        this.offsetSeconds = store.getLong(PREF_OFFSET_SECONDS);
    }

    /**
     * Records the offset indicated by a server-provided epoch-seconds timestamp.
     */
    public synchronized void updateOffset(long serverSeconds) {
        // Non-positive timestamps are ignored and the last offset is kept.
        if (serverSeconds <= 0) return;
        long deviceSeconds = clock.now() / 1_000L;
        // Example: server 1000 s and device 990 s give an offset of 10.
        long newOffset = serverSeconds - deviceSeconds;
        // Persist only on change, avoiding a preference write for every matching timestamp.
        if (newOffset != offsetSeconds) {
            offsetSeconds = newOffset;
            store.putLong(PREF_OFFSET_SECONDS, newOffset);
        }
    }

    /**
     * Current server time, in milliseconds since the epoch.
     */
    public long getMillis() {
        // The offset has one-second resolution; device milliseconds are kept as they are.
        return clock.now() + offsetSeconds * 1_000L;
    }

    /**
     * Current server time, in seconds since the Unix epoch.
     */
    public long getSeconds() {
        return (clock.now() / 1_000L) + offsetSeconds;
    }
}
