/*
 * Holds at most one pending push (key, value, payload) for up to two minutes, behind synchronized
 * store and take on a shared instance whose clock is the system time. store overwrites whatever
 * was pending; take hands it out once and empties the slot.
 */
package push;

public final class PendingPushCache {
    public interface Clock {
        long now();
    }

    public static final class PendingPush {
        public final String key;
        public final String value;
        public final String payload;

        PendingPush(final String key, final String value, final String payload) {
            this.key = key;
            this.value = value;
            this.payload = payload;
        }
    }

    /**
     * Two minutes, 120000 ms.
     */
    private static final long PENDING_TTL_MS = 2L * 60L * 1000L;

    private static final PendingPushCache INSTANCE =
            new PendingPushCache(System::currentTimeMillis);

    private final Clock clock;
    private PendingPush pending;
    private long savedAt;

    /**
     * The Clock is injectable so expiry can be driven by any time source; getInstance uses
     * System.currentTimeMillis.
     */
    public PendingPushCache(final Clock clock) {
        this.clock = clock;
    }

    public static PendingPushCache getInstance() {
        return INSTANCE;
    }

    public synchronized PendingPush take() {
        final PendingPush current = pending;
        // The slot is cleared even when the entry turns out to be expired, so a stale push is
        // dropped rather than kept.
        pending = null;
        // Example: stored at 0 ms, a take at 120000 still returns it because the test is strictly
        // greater, and a take at 120001 returns null.
        if (current == null || clock.now() - savedAt > PENDING_TTL_MS) return null;
        return current;
    }

    public synchronized void store(final String key, final String value,
                                   final String payload) {
        pending = new PendingPush(key, value, payload);
        savedAt = clock.now();
    }
}
