package com.zenledor.android.feature.speedtest;

import java.util.List;

/**
 * Immutable snapshot of speed-test state for the card, button, warnings and the
 * auto-run trigger. {@code matched}/{@code total} count the measured links of
 * the current list.
 */
public final class SpeedTestSummary {

    public final boolean enabled;
    public final boolean subscribed;

    public final int runsLeft;
    public final int runsTotal;

    public boolean isComplete() {
        // An empty list is never complete.
        return total > 0 && matched >= total;
    }

    public final int matched;
    public final int total;

    public final SpeedTestRunner2.SpeedState speedState;
    public final boolean includeAll;
    public final boolean legendShown;
    public final SpeedTierPalette tiers;

    public boolean shouldShow() {
        // Only for subscribers, and only while a run is active or once any link has a result.
        return subscribed && (speedState.active || matched > 0);
    }

    /**
     * Reads the runner's live state at call time; later changes are not reflected.
     */
    public static SpeedTestSummary create(SpeedTestRunner2 runner, List links, boolean includeAll) {
        SpeedTestStatus2 status = runner.getStatus();
        SpeedResults.ResultSummary summary = SpeedResults.summarize(links, runner.getStore());

        return new SpeedTestSummary(
                status.enabled && !links.isEmpty(),
                status.subscribed,
                status.runsLeft,
                status.runsTotal,
                summary.matched,
                summary.total,
                runner.getSpeedState(),
                includeAll,
                runner.getStore().isLegendShown(),
                status.tiers
        );
    }

    private SpeedTestSummary(
            boolean enabled,
            boolean subscribed,
            int runsLeft,
            int runsTotal,
            int matched,
            int total,
            SpeedTestRunner2.SpeedState speedState,
            boolean includeAll,
            boolean legendShown,
            SpeedTierPalette tiers
    ) {
        this.enabled = enabled;
        this.subscribed = subscribed;
        this.runsLeft = runsLeft;
        this.runsTotal = runsTotal;
        this.matched = matched;
        this.total = total;
        this.speedState = speedState;
        this.includeAll = includeAll;
        this.legendShown = legendShown;
        this.tiers = tiers;
    }
}
