package com.zenledor.android.feature.speedtest;

import app.settings2.PreferenceStore;
import app.util.Clock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Persists speed-test results. One JSON document holds the per-server results, the cached
// link records, and the Legend and sort preferences. Every record is timestamped with its
// write time and treated as expired after 12 hours.
public final class SpeedResultStore {
    /**
     * Changing this key starts every user from an empty document, since the old value is never
     * read.
     */
    private static final String KEY_PREF = "speed_test_v1";

    private final PreferenceStore storage;

    private final com.google.gson.Gson gson;
    private final Clock clock;
    /**
     * Loaded once per instance. Later reads never go back to storage, so writes to this key from
     * elsewhere are not seen.
     */
    private Data cache;

    public SpeedResultStore(PreferenceStore storage, Clock clock) {
        this.gson = new com.google.gson.Gson();
        this.storage = storage;
        this.clock = clock;
    }

    // The stored document. Field names are the JSON keys.
    private static final class Data {
        Map<String, Record> servers = new HashMap<>();
        Map<String, Record> links = new HashMap<>();
        Boolean legend; // null = never set = shown
        Boolean sort;
    }

    // One timestamped record (a server measurement or a link entry). Field names are the JSON keys.
    private static final class Record {
        String st;      // MeasurementType name
        long bps;
        String code;
        long at;        // write time (clock.now())
    }

    private Data loadData() {
        if (cache != null) return cache;

        Data loaded = null;
        String json = storage.getString(KEY_PREF);
        if (json != null && !json.isEmpty()) {
            try {
                // An unreadable document becomes an empty one, and the next save overwrites what
                // was stored.
                loaded = gson.fromJson(json, Data.class);
            } catch (com.google.gson.JsonSyntaxException ignored) {
                loaded = null;
            }
        }
        if (loaded == null) loaded = new Data();
        // A stored document may lack these keys. They are filled in so callers can use the maps
        // without null checks.
        if (loaded.servers == null) loaded.servers = new HashMap<>();
        if (loaded.links == null) loaded.links = new HashMap<>();
        cache = loaded;
        return loaded;
    }

    // The record for key if present and still inside the 12-hour window, else null.
    private Record findFresh(Map map, String key) {
        Record r = (Record) map.get(key);
        if (r == null) return null;
        // A record exactly 12 h (43,200,000 ms) old is already expired. A record written after
        // now, if the clock moves back, has a negative age and stays fresh.
        if (clock.now() - r.at >= 43200000L) return null;
        return r;
    }

    // Drops all expired records from the map.
    @SuppressWarnings("unchecked")
    private void pruneExpired(Map map) {
        long now = clock.now();
        Iterator<Record> it = (Iterator<Record>) map.values().iterator();
        while (it.hasNext()) {
            // This uses the same cutoff as findFresh, and the two must stay in step.
            if (now - it.next().at >= 43200000L) it.remove();
        }
    }

    private void saveData() {
        // Every save rewrites the whole document, including the legend and sort flags.
        storage.putString(KEY_PREF, gson.toJson(loadData()));
    }

    // Drops all expired records from both groups.
    public synchronized void pruneAll() {
        Data d = loadData();
        pruneExpired(d.servers);
        pruneExpired(d.links);
        saveData();
    }

    // -- Legend preference --

    // Absent/true => shown; only an explicit false hides it.
    public synchronized boolean isLegendShown() {
        return !Boolean.FALSE.equals(loadData().legend);
    }

    // -- Shared top-server uploads --

    // The fresh measured servers, fastest first, with speeds in MB/s rounded to two decimals;
    // at most 40.
    public synchronized List getTopServers() {
        List<ServerSpeed> all = new ArrayList<>();
        for (Map.Entry<String, Record> e : loadData().servers.entrySet()) {
            // Expired entries are skipped here but not removed. Only pruneAll removes them.
            Record r = findFresh(loadData().servers, e.getKey());
            if (r == null || !SpeedMeasurement.MeasurementType.MEASURED.name().equals(r.st) || r.bps <= 0) continue;
            long id;
            try {
                id = Long.parseLong(e.getKey());
            } catch (NumberFormatException ex) {
                continue; // non-numeric key is not a server id
            }
            // Bytes per second to MiB/s, rounded to two decimals: 1,500,000 gives 1.4305, which
            // becomes 1.43, and 5,242,880 gives 5.0.
            double mbps = Math.round(r.bps / 1.048576e6 * 100.0) / 100.0;
            all.add(new ServerSpeed(id, mbps));
        }
        // Servers with equal speeds keep the map's iteration order, which is unspecified.
        Collections.sort(all, (a, b) -> Double.compare(b.mbps, a.mbps));
        // A copy of the first 40 is returned, so the result does not view the longer list.
        return all.size() > 40
                ? new ArrayList<>(all.subList(0, 40))
                : all;
    }

    // -- Sort-by-speed toggle --

    // Whether the server list is ordered fastest-first; off by default.
    public synchronized boolean isSortEnabled() {
        return Boolean.TRUE.equals(loadData().sort);
    }

    public synchronized void setSortEnabled(boolean enabled) {
        loadData().sort = enabled;
        saveData();
    }

    // -- Per-server results --

    // The fresh (non-expired) saved result for a server, or null if none.
    public synchronized SpeedMeasurement getServerResult(long serverId) {
        Record r = findFresh(loadData().servers, String.valueOf(serverId));
        if (r == null) return null;
        // st must name an existing MeasurementType. A renamed or removed constant makes valueOf
        // throw.
        return new SpeedMeasurement(SpeedMeasurement.MeasurementType.valueOf(r.st), r.bps, r.code, r.at);
    }

    public synchronized void putServerResult(long serverId, SpeedMeasurement m) {
        Record r = new Record();
        r.st = m.type.name();
        r.bps = m.bps;
        r.code = m.reason;
        // Freshness counts from the time of saving, not from the measurement.
        r.at = clock.now();
        loadData().servers.put(String.valueOf(serverId), r);
        saveData();
    }

    public synchronized void removeServers(List serverIds) {
        Data d = loadData();
        // Every element must be a Long; any other type throws ClassCastException.
        for (Object o : serverIds) d.servers.remove(String.valueOf((Long) o));
        saveData();
    }

    // -- Cached link records --

    // The code of the fresh (non-expired) record for a link slug, or null if none.
    public synchronized String getLinkCode(String slug) {
        Record r = findFresh(loadData().links, slug);
        return r == null ? null : r.code;
    }

    public synchronized void markLinkBroken(String slug, String code) {
        Record r = new Record();
        r.st = SpeedMeasurement.MeasurementType.BROKEN.name();
        r.code = code;
        r.at = clock.now();
        // Marking a slug broken replaces any earlier record for it and restarts its 12-hour
        // window.
        loadData().links.put(slug, r);
        saveData();
    }

    public synchronized void removeLinks(List slugs) {
        Data d = loadData();
        for (Object o : slugs) d.links.remove((String) o);
        saveData();
    }
}
