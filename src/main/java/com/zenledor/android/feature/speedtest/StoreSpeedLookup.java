package com.zenledor.android.feature.speedtest;

import app.links.StreamSelector;

/**
 * {@link StreamSelector.RankLookup} backed by the speed store: measured
 * servers rank by bps, failed servers are excluded outright, and unmeasured
 * servers report {@code null} (= unknown).
 */
public final class StoreSpeedLookup implements StreamSelector.RankLookup {
    private final SpeedResultStore store;

    public StoreSpeedLookup(SpeedResultStore store) {
        this.store = store;
    }

    @Override
    public Long rankOf(long serverId) {
        SpeedMeasurement result = store.getServerResult(serverId);
        // A failed result gives no rank but is excluded. An unmeasured server gives no rank and is
        // not excluded.
        return result != null && !result.isFailed() ? result.bps : null;
    }

    @Override
    public boolean isExcluded(long serverId) {
        SpeedMeasurement result = store.getServerResult(serverId);
        return result != null && result.isFailed();
    }
}
