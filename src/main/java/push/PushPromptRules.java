/*
 * Decision rules for the notification permission prompt, taking only plain values: the SDK level,
 * grant state, prompt count and timestamps are passed in.
 */
package push;

import android.os.Build;

public abstract class PushPromptRules {
    /**
     * One week: 604800000 ms.
     */
    private static final long PROMPT_INTERVAL_MS = 7L * 24L * 60L * 60L * 1000L;
    private static final int PROMPT_MAX_COUNT = 3;
    private static final long SYS_DENY_QUICK_MS = 400L;

    public static boolean isQuickDismiss(final boolean granted, final long elapsedMs) {
        return !granted && elapsedMs < SYS_DENY_QUICK_MS;
    }

    public static boolean isDeniedAfterRequest(final boolean requestedBefore,
                                               final boolean grantedNow) {
        return requestedBefore && !grantedNow;
    }

    /**
     * Example: a count of 1 with the last showing 3 days ago gives false, 8 days ago gives true; a
     * count of 3 always gives false, and a stored time of 0 or less gives true.
     */
    public static boolean shouldAskAgain(final int sdkInt, final boolean granted,
            final int promptCount, final long lastPromptMs, final long now) {
        if (sdkInt < Build.VERSION_CODES.TIRAMISU) return false;
        if (granted) return false;
        if (promptCount >= PROMPT_MAX_COUNT) return false;
        if (promptCount == 0) return true;
        if (lastPromptMs <= 0L) return true;
        return now - lastPromptMs >= PROMPT_INTERVAL_MS;
    }
}
