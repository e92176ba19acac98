/*
 * Process-wide singleton that remembers where the user came from. It holds a one-shot pending
 * referrer set by click handlers and an LRU cache of referrers keyed by content type and id. All
 * access is synchronized on the instance.
 */
package com.zenledor.android.core.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ReferrerTracker {

    public static final class Referrer {
        public final String source;
        public final String ref;
        public final int index;

        public Referrer(String source, String ref, int index) {
            this.source = source;
            this.ref = ref;
            this.index = index;
        }
    }

    private static final ReferrerTracker instance = new ReferrerTracker();

    public static ReferrerTracker getInstance() {
        return instance;
    }

    /**
     * Access-ordered map keyed by "type:id" that evicts the least recently used entry once it
     * holds more than 100.
     */
    private final Map referrerCache = new LinkedHashMap(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 100;
        }
    };

    private Referrer pendingReferrer;
    private long pendingTimestamp;

    private static String toReferrerType(String source) {
        if (source == null) {
            return "other";
        }
        switch (source) {
            case "home":
            case "search":
            case "watchlist":
            case "history":
            case "downloads":
                return source;
            // The plural "genres" maps to "genre", and the player, links and details screens all
            // map to "related".
            case "genres":
                return "genre";
            case "player":
            case "links":
            case "details":
                return "related";
            default:
                return "other";
        }
    }

    public synchronized Referrer consumeReferrer(String type, String ref, long nowMs) {
        Referrer pending = pendingReferrer;
        // The pending referrer is cleared even when stale. For example, if it was set at 1000 ms
        // and consumed at 7000 ms, the 6000 ms gap exceeds 5000 and the fallback is returned.
        pendingReferrer = null;
        if (pending == null || nowMs - pendingTimestamp > 5000L) {
            return new Referrer(toReferrerType(type), null, -1);
        }
        return pending;
    }

    public synchronized Referrer findCachedReferrer(int type, long id) {
        return (Referrer) referrerCache.get(type + ":" + id);
    }

    public synchronized void setPendingReferrer(String source, String ref, int index, long nowMs) {
        pendingReferrer = new Referrer(source, ref, index);
        pendingTimestamp = nowMs;
    }

    public synchronized void cacheReferrer(int type, long id, Referrer referrer) {
        referrerCache.put(type + ":" + id, referrer);
    }
}
