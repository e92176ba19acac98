/*
 * Holds up to maxSize entries, evicting the least recently accessed on overflow, and treats any
 * entry older than maxAgeMillis as absent. Each value is stamped with the injected clock's time at
 * put. get drops an expired entry only when it finds it. Every public method synchronizes on the
 * cache.
 */
package app.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ExpiringCache {
    private final Clock clock;

    private final long maxAgeMillis;

    private final LinkedHashMap map;

    public ExpiringCache(int maxSize, long maxAgeMillis, Clock clock) {
        this.maxAgeMillis = maxAgeMillis;
        this.clock = clock;
        // The final true orders entries by access, so get and put move a key to the end and the
        // eldest entry is the least recently used one. Because that reordering happens on get too,
        // get must be synchronized as well.
        this.map = new LinkedHashMap<Object, Object>(maxSize + 1, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized Object get(Object key) {
        TimedValue tv = (TimedValue) this.map.get(key);
        if (tv == null)
            return null;

        // Age counts from put, not from the last read: with maxAgeMillis 1000, an entry put at
        // 5000 is returned at 5999 and removed at 6000.
        if (clock.now() - tv.timeMs >= maxAgeMillis) {
            this.map.remove(key);
            return null;
        }

        return tv.value;
    }

    public synchronized void put(Object key, Object value) {
        map.put(key, new TimedValue(value, clock.now()));
    }

    public synchronized void remove(Object key) {
        map.remove(key);
    }

    private static final class TimedValue {
        final Object value;

        final long timeMs;

        TimedValue(Object value, long timeMs) {
            this.value = value;
            this.timeMs = timeMs;
        }
    }
}
