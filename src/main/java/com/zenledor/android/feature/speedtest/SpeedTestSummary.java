/*
 * Collects the controller's quota status, the store's result counts for the given links and the
 * live progress into one immutable value for the UI. from() reads all three at one moment, and the
 * boolean helpers derive what to show from those fields alone.
 */
package com.zenledor.android.feature.speedtest;

import java.util.List;

/**
 * Immutable snapshot of speed-test state for the card, button, warnings and the
 * auto-run trigger. {@code testedCount}/{@code testedTotal} count the measured links of
 * the current list.
 */
public final class SpeedTestSummary {

    public final boolean visible;
    public final boolean validLink;

    public final int quotaUsed;
    public final int quotaTotal;

    public boolean isComplete() {
        // An empty list (testedTotal 0) is never complete, even though 0 >= 0.
        return testedTotal > 0 && testedCount >= testedTotal;
    }

    public final int testedCount;
    public final int testedTotal;

    public final SpeedTestController.SpeedState progress;
    public final boolean autoSelect;
    public final boolean legendShown;
    public final SpeedTierPalette palette;

    /** True once any link of the list has a result. */
    public boolean hasResults() {
        return testedCount > 0;
    }

    /** True for a subscriber, who can run the test. */
    public boolean isLinked() {
        return validLink;
    }

    public boolean shouldShow() {
        // Shown only to subscribers, and then only while a test runs or once some link of the list
        // has a result.
        return validLink && (progress.active || testedCount > 0);
    }

    public static SpeedTestSummary from(SpeedTestController runner, List links, boolean autoSelect) {
        SpeedTestStatus2 status = runner.getStatus();
        SpeedResults.ResultSummary summary = SpeedResults.summarize(links, runner.getStore());

        // visible needs the feature enabled and a non-empty list; quotaUsed receives runsLeft, so
        // it holds the runs remaining.
        return new SpeedTestSummary(
                status.enabled && !links.isEmpty(),
                status.subscribed,
                status.runsLeft,
                status.runsTotal,
                summary.matched,
                summary.total,
                runner.getSpeedState(),
                autoSelect,
                runner.getStore().isLegendShown(),
                status.tiers
        );
    }

    private SpeedTestSummary(
            boolean visible,
            boolean validLink,
            int quotaUsed,
            int quotaTotal,
            int testedCount,
            int testedTotal,
            SpeedTestController.SpeedState progress,
            boolean autoSelect,
            boolean legendShown,
            SpeedTierPalette palette
    ) {
        this.visible = visible;
        this.validLink = validLink;
        this.quotaUsed = quotaUsed;
        this.quotaTotal = quotaTotal;
        this.testedCount = testedCount;
        this.testedTotal = testedTotal;
        this.progress = progress;
        this.autoSelect = autoSelect;
        this.legendShown = legendShown;
        this.palette = palette;
    }
}
