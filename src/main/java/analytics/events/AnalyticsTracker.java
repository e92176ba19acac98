package analytics.events;

import com.zenledor.android.core.analytics.EventRecorder;

import container.AppContainer;

public abstract class AnalyticsTracker {

    // Analytics failures are ignored so they never affect the caller.
    public static void trackScreen(String screenName) {
        try {
            AppContainer.getInstance().getAnalyticsTracker().trackScreen(screenName);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Unlike trackScreen and track, this does not catch exceptions, so failures reach the caller.
     */
    public static EventRecorder getTracker() {
        return AppContainer.getInstance().getAnalyticsTracker().getRecorder();
    }

    /**
     * Only RuntimeException is swallowed; Errors and checked exceptions still propagate.
     */
    public static void track(AnalyticsEventBuilder event) {
        try {
            AppContainer.getInstance().getAnalyticsTracker().track(event);
        } catch (RuntimeException ignored) {
        }
    }
}
