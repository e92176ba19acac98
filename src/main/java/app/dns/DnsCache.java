/*
 * Caches a list per hostname for five minutes and holds at most 200 hostnames. When a 201st is
 * added, the one least recently read or written is evicted. Both public methods are synchronized
 * on the instance. Callers pass the current time, so expiry depends only on the timestamps they
 * supply.
 */
package app.dns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DnsCache {

    private static final int MAX_CACHE_SIZE = 200;
    private static final long TTL_MS = 300000L;

    /**
     * With access order on (third argument true), get moves an entry to the tail, so
     * removeEldestEntry drops the least recently used hostname.
     */
    private final Map entries = new LinkedHashMap(16, 0.75F, true) {
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return this.size() > MAX_CACHE_SIZE;
        }
    };

    public synchronized List get(String hostname, long currentTimeMs) {
        CacheEntry entry = (CacheEntry) this.entries.get(hostname);
        if (entry == null) {
            return null;
        } else if (currentTimeMs - entry.timestamp >= TTL_MS) {
            this.entries.remove(hostname);
            return null;
        } else {
            return entry.addresses;
        }
    }

    public synchronized void put(String hostname, List inetAddressList, long currentTimeMs) {
        // Null or empty lists are ignored, so an existing entry for the hostname is neither
        // replaced nor removed.
        if (inetAddressList != null) {
            if (inetAddressList.isEmpty()) {
                return;
            }

            List copy = Collections.unmodifiableList(new ArrayList(inetAddressList));
            this.entries.put(hostname, new CacheEntry(copy, currentTimeMs));
        }
    }

    private static final class CacheEntry {
        final List addresses;
        final long timestamp;

        CacheEntry(List addresses, long timestamp) {
            this.addresses = addresses;
            this.timestamp = timestamp;
        }
    }

}
