package com.zenledor.android.feature.speedtest;

import java.util.Map;

/**
 * What the link list needs to show speed badges at one moment: whether badges are on, the host's
 * broken-link codes, the stored results, the tier palette, the server being tested (0 when none),
 * whether it is a renewal, and whether the list is sorted by rank.
 */
public final class SpeedTestSnapshot {
    public final boolean enabled;
    public final Map<String, String> overrides;
    public final SpeedResultStore store;
    public final SpeedTierPalette tiers;
    public final long activeServerId;
    public final boolean renewing;
    public final boolean sortByRank;

    public SpeedTestSnapshot(boolean enabled, Map<String, String> overrides, SpeedResultStore store,
                             SpeedTierPalette tiers, long activeServerId, boolean renewing,
                             boolean sortByRank) {
        this.enabled = enabled;
        this.overrides = overrides;
        this.store = store;
        this.tiers = tiers;
        this.activeServerId = activeServerId;
        this.renewing = renewing;
        this.sortByRank = sortByRank;
    }
}
