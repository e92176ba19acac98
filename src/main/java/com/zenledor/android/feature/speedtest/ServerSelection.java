/*
 * Turns a preferred-servers response into an immutable list of server ids with speeds and tracks
 * how old that data is. fromResponse drops null entries and ids of zero or less, and answers EMPTY
 * when nothing is left. withFetchedAt records when the app received the selection. isFresh adds
 * the server-reported age to the time since receipt to decide whether the selection may still be
 * used.
 */
package com.zenledor.android.feature.speedtest;

import com.zenledor.android.models.speedtest.PreferredResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

// The preferred servers from the preferred call, with the age of the data,
// whether the caller's ASN matched and the source the data came from.
public final class ServerSelection {
    public static final ServerSelection EMPTY = new ServerSelection(
            Collections.emptyList(),
            0,
            false,
            "app",
            0
    );

    public static ServerSelection fromResponse(PreferredResponse response) {
        if (response == null || response.servers == null || response.servers.isEmpty()) {
            return EMPTY;
        }

        List<ServerSpeed> servers = new ArrayList<>(response.servers.size());
        for (PreferredResponse.Server server : response.servers) {
            if (server == null || server.id <= 0) {
                continue;
            }

            servers.add(new ServerSpeed(server.id, server.mbps));
        }

        if (servers.isEmpty()) {
            return EMPTY;
        }

        String source = response.source != null ? response.source : "app";

        return new ServerSelection(
                Collections.unmodifiableList(servers),
                Math.max(0, response.ageSeconds),
                response.asnMatch,
                source,
                0
        );
    }

    public final List servers;
    public final long ageSeconds;
    public final boolean asnMatch;
    public final String source;
    public final long fetchedAt;

    private ServerSelection(List servers, long ageSeconds, boolean asnMatch, String source, long fetchedAt) {
        this.servers = servers;
        this.ageSeconds = ageSeconds;
        this.asnMatch = asnMatch;
        this.source = source;
        this.fetchedAt = fetchedAt;
    }

    public long estimateAge(long now) {
        // Server-reported seconds plus whole seconds since fetchedAt, both on the clock's
        // millisecond scale; e.g. ageSeconds 600, fetchedAt 1000000 and now 1090500 give 600 + 90
        // = 690. A clock that went backwards adds 0 instead of a negative amount.
        return ageSeconds + Math.max(0, now - this.fetchedAt) / 1000;
    }

    /**
     * Returns the id of the first server, in list order, that ids contains, so the selection's
     * order decides between several matches; null when none match.
     */
    public Long findServerIn(Set ids) {
        for (ServerSpeed server : (List<ServerSpeed>) servers) {
            if (ids.contains(server.id)) {
                return server.id;
            }
        }
        return null;
    }

    public ServerSelection withFetchedAt(long fetchedAt) {
        // An empty selection comes back as itself and keeps fetchedAt 0.
        return isEmpty() ? this : new ServerSelection(this.servers, this.ageSeconds, this.asnMatch, this.source, fetchedAt);
    }

    public List getServerIds() {
        List<Long> ids = new ArrayList<>(servers.size());

        for (ServerSpeed server : (List<ServerSpeed>) servers) {
            ids.add(server.id);
        }
        return ids;
    }

    public boolean isEmpty() {
        return this.servers.isEmpty();
    }

    public ServerSpeed getServer(long serverId) {
        for (ServerSpeed server : (List<ServerSpeed>) servers) {
            if (server.id == serverId) {
                return server;
            }
        }
        return null;
    }

    // selections older than this are ignored
    public static final long MAX_AGE_SECONDS = 12 * 60 * 60;

    /**
     * Empty selections are never fresh; the limit is 43200 s, and an age of exactly 43200 still
     * passes.
     */
    public boolean isFresh(long now) {
        return !isEmpty() && estimateAge(now) <= MAX_AGE_SECONDS;
    }

}
