/*
 * Picks the speed-test view's mode and its link or quota variant from progress, result and quota
 * inputs.
 */
package com.zenledor.android.feature.speedtest;

public final class SpeedTestViewState {

    public enum ViewState {
        PROGRESS, TESTED, IDLE
    }

    public enum LinkQuotaState {
        LINK, VALID_QUOTA, VALID, QUOTA_LEFT, NONE
    }

    public final ViewState state;

    // one state per (progress, results, quota) combination
    public static SpeedTestViewState forState(boolean progress, int drawFrom, boolean hasResults, int matched, boolean subscribed, int runsLeft) {
        // While a test runs, only drawFrom matters: above 0 gives LINK, otherwise NONE.
        if (progress) {
            return new SpeedTestViewState(ViewState.PROGRESS,
                    drawFrom > 0 ? LinkQuotaState.LINK : LinkQuotaState.NONE);
        }

        // Quota counts only for a subscriber with runs left; a subscriber with runsLeft 0 gets
        // VALID or NONE.
        boolean quotaLeft = subscribed && runsLeft > 0;
        // Results alone are not enough: matched must also be above 0, or the view stays IDLE.
        if (hasResults && matched > 0) {
            return new SpeedTestViewState(ViewState.TESTED,
                    quotaLeft ? LinkQuotaState.VALID_QUOTA : LinkQuotaState.VALID);
        }

        return new SpeedTestViewState(ViewState.IDLE,
                quotaLeft ? LinkQuotaState.QUOTA_LEFT : LinkQuotaState.NONE);
    }

    public final LinkQuotaState linkQuota;

    private SpeedTestViewState(ViewState state, LinkQuotaState linkQuota) {
        this.state = state;
        this.linkQuota = linkQuota;
    }
}
