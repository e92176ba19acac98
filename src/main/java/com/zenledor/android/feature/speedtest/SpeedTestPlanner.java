package com.zenledor.android.feature.speedtest;

import app.links.LinkItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds and costs speed-test runs from raw playable links.
 */
public abstract class SpeedTestPlanner {

    // Caps on the size of one run; the overflow is left for a later run.
    private static final int MAX_SERVERS = 40;
    private static final int MAX_LINKS_PER_SERVER = 50;

    /**
     * Builds the run request, grouping the links by server. Unless
     * {@code includeAll}, links already broken or coded and links of servers
     * already measured are skipped; server count and group size are capped as
     * above.
     */
    public static SpeedTestRequest buildRequest(String host, String ip, List links, boolean includeAll, SpeedResultStore results, Map blockedLinks) {
        // server id -> link ids, in the order of the list
        LinkedHashMap servers = new LinkedHashMap();

        for (Object itemObj : links) {
            LinkItem item = (LinkItem) itemObj;

            // Every skip is per link. Blocked links and link codes are keyed by title, server
            // results by server id.
            if (!includeAll && (blockedLinks.containsKey(item.title) || results.getLinkCode(item.title) != null || results.getServerResult(item.serverId) != null)) {
                continue;
            }

            List group = (List) servers.get(item.serverId);

            if (group == null) {
                // A new server beyond the 40th is dropped, but servers already listed keep taking
                // links.
                if (servers.size() >= MAX_SERVERS) {
                    continue; // server overflow: measured by a later run
                }

                servers.put(item.serverId, group = new ArrayList());
            }

            // Links beyond 50 per server are dropped for this run.
            if (group.size() < MAX_LINKS_PER_SERVER) {
                group.add(item.title);
            }
        }

        return new SpeedTestRequest(host, ip, includeAll, servers);
    }

    /** Cost estimate of one run, scaled by its number of servers. */
    public static PlanSummary plan(SpeedTestRequest request, SpeedTestConfig config) {
        // Counts servers, not links; linkCount assumes 5 per server. With the default config, 3
        // servers give 12582912 capped bytes, 62914560 max bytes and 15 links.
        int links = request.servers.size();
        return new PlanSummary(links, (long) links * config.getMaxBytes(), (long) links * config.maxBytes, links * 5);
    }

    public static final class PlanSummary {
        public final int serverCount;
        public final long cappedBytes;
        public final long maxBytes;
        public final int linkCount;

        PlanSummary(int serverCount, long cappedBytes, long maxBytes, int linkCount) {
            this.serverCount = serverCount;
            this.cappedBytes = cappedBytes;
            this.maxBytes = maxBytes;
            this.linkCount = linkCount;
        }
    }
}
