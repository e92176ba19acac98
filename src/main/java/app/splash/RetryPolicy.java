package app.splash;

import entitlements.DeviceType;

/**
 * Decides how the splash screen recovers from a load failure: an error state
 * on a TV is retried, anything else is left alone.
 */
public abstract class RetryPolicy {

    /** {@link #decide} result: retry the bootstrap, or do nothing. */
    public static enum RetryDecision {
        RETRY,
        NONE
    }

    /** Decides whether to auto-retry for a given screen {@code state} on a device. */
    public static RetryDecision decide(ScreenState.StateType state, DeviceType device) {
        // Only ERROR on a TV retries. Any other state, another device, or a null argument gives
        // NONE.
        return (state == ScreenState.StateType.ERROR
                && device == DeviceType.TV)
                ? RetryDecision.RETRY : RetryDecision.NONE;
    }
}
