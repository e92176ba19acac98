package com.zenledor.android.feature.speedtest;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One speed-test run: link ids grouped by server id, with the host and ip it
 * was planned with. Built by the planner; the engine takes this.
 */
public final class SpeedTestRequest {

    /**
     * server id to the link ids it serves, in the order of the list.
     */
    public final Map servers;
    public final String host;
    public final String ip;   // ip the request was planned with
    /**
     * When false, links already broken or coded and servers already measured were left out.
     */
    public final boolean includeAll; // re-measure links already measured

    public boolean isEmpty() {
        return servers.isEmpty();
    }

    // true when any server group holds more than 10 links
    public boolean hasLargeGroup() {
        // Groups are capped at 50 by the planner, so this threshold of 10 can be exceeded.
        for (List group : (Collection<List>) servers.values()) {
            if (group.size() > 10) {
                return true;
            }
        }

        return false;
    }

    public SpeedTestRequest(String host, String ip, boolean includeAll, LinkedHashMap servers) {
        this.host = host;
        this.ip = ip;
        this.includeAll = includeAll;
        // Read-only view over the caller's map, so later changes to that map still show through.
        this.servers = Collections.unmodifiableMap(servers);
    }
}
