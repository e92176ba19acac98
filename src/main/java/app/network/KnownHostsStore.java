package app.network;

import okhttp3.HttpUrl;

import app.settings2.PreferenceStore;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Remembers API hosts, persisted as a comma-separated preference. At most {@link #MAX_HOSTS}
 * hosts are kept; beyond that the oldest are dropped.
 */
public class KnownHostsStore {

    private static final String PREF_KNOWN_HOSTS = "known_api_hosts";

    /**
     * Hard cap on remembered hosts so a pathological response cannot grow the persisted set unbounded.
     */
    private static final int MAX_HOSTS = 60;

    private final PreferenceStore prefs;
    /**
     * Null until first use; all callers hold this object's lock.
     */
    private Set hosts;
    /**
     * volatile so getVersion can be read without the lock.
     */
    private volatile long version;

    /**
     * Creates the store; persisted hosts are loaded on first use.
     *
     * @param prefs Backing preference store.
     */
    public KnownHostsStore(PreferenceStore prefs) {
        this.prefs = prefs;
    }

    /**
     * Lazily deserializes the persisted host set.
     */
    private Set loadHosts() {
        if (hosts == null) {
            // Insertion order makes iteration oldest-first, which the cap relies on.
            hosts = new java.util.LinkedHashSet<>();
            String stored = prefs.getString(PREF_KNOWN_HOSTS);
            for (String host : stored.split(",")) {
                String trimmed = host.trim();
                // Surrounding spaces and blank entries are dropped.
                if (!trimmed.isEmpty()) hosts.add(trimmed);
            }
        }
        return hosts;
    }

    /**
     * Records the host of an absolute url and persists the set when it is new.
     *
     * @param endpoint An absolute url; null and unparsable values are ignored.
     */
    public synchronized void addHost(String endpoint) {
        HttpUrl parsed = endpoint == null ? null : HttpUrl.parse(endpoint.trim());
        if (parsed == null) return;

        Set set = loadHosts();
        if (set.contains(parsed.host())) return; // already known; avoid a needless write
        set.add(parsed.host());
        // Counts new hosts only; a known host returns above without a change.
        version++;

        // Drop the oldest hosts beyond the cap.
        while (set.size() > MAX_HOSTS) {
            // The first element is the oldest, so with a cap of 60 the 61st host evicts the
            // earliest one.
            set.remove(set.iterator().next());
        }

        StringBuilder builder = new StringBuilder();
        // The whole set is rewritten in insertion order, so the oldest-first order survives a
        // reload.
        for (String host : (Set<String>) set) {
            if (builder.length() > 0) builder.append(',');
            builder.append(host);
        }
        prefs.putString(PREF_KNOWN_HOSTS, builder.toString());
    }

    /**
     * Returns a snapshot of the known hosts.
     */
    public synchronized Set getHosts() {
        // Copied under the lock so callers can iterate while addHost changes the set.
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(loadHosts()));
    }

    /**
     * Increments each time a new host is learned.
     */
    public long getVersion() {
        return version;
    }
}
