package com.zenledor.android.core.analytics;

import android.content.Context;
import android.os.SystemClock;

import analytics.events.AnalyticsEventBuilder;
import analytics.events.AnalyticsTracker;
import container.AppContainer;

/**
 * Builds a playback tracker that sends its events through AnalyticsTracker,
 * keeps the pending-play store under the app's files dir and uses
 * SystemClock.elapsedRealtime as its clock.
 */
public abstract class PlaybackTrackerFactory {

    /**
     * The tracker clock and the boot-time half of the kill-capture pair both use elapsedRealtime,
     * so their values are comparable. The other half is wall-clock time.
     */
    public static PlaybackTracker create(Context context, PlaybackTracker.ProgressSource progress) {
        // Events go straight to AnalyticsTracker.track. Only the playing-content update is
        // shielded from RuntimeException.
        return new PlaybackTracker(new PlaybackTracker.EventSink() {
            @Override public void submit(AnalyticsEventBuilder builder) { AnalyticsTracker.track(builder); }
            @Override public void recordPlayback(int type, long id, long episodeId) {
                try { AnalyticsTracker.getTracker().setPlayingContent(type, id, episodeId); }
                catch (RuntimeException ignored) { } // failures here are ignored
            }
        }, SystemClock::elapsedRealtime, progress,
                new PendingPlayStore(context.getApplicationContext().getFilesDir()),
                () -> new long[]{System.currentTimeMillis(), SystemClock.elapsedRealtime()},
                () -> currentProfileId());
    }

    /** Id of the current analytics session, or an empty string if it cannot be read. */
    private static String currentProfileId() {
        // Falls back to an empty string when the lookup throws, so kill capture still writes a
        // record.
        try {
            return AnalyticsTracker.getTracker().currentSessionId();
        } catch (RuntimeException ignored) {
            return "";
        }
    }
}
