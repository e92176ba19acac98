package com.zenledor.android.core.analytics;

/**
 * Decides whether accumulated analytics events should be uploaded for the current app lifecycle.
 */
abstract class UploadPolicy {

    /**
     * @param eventCount number of queued events available for upload
     * @param backgrounded whether the application is currently in the background
     * @param elapsedSinceLastUploadMs elapsed time since the last completed upload
     * @param batchMatched whether a batch-size threshold has already been reached
     * @param flushRequested whether the caller requested an immediate flush
     * @return {@code true} when a non-empty upload should be sent now
     */
    static boolean shouldUpload(int eventCount, boolean backgrounded, long elapsedSinceLastUploadMs,
                                boolean batchMatched, boolean flushRequested) {
        // A flush skips every threshold, but it never sends an empty upload.
        if (flushRequested) return eventCount > 0;
        // 100 or more queued events upload whatever the app state or elapsed time.
        if (eventCount >= 100) return true;

        // In the background, a wait of 300,000 ms (5 minutes) or longer is enough.
        if (backgrounded && elapsedSinceLastUploadMs >= 300000L) return true;
        // The batch path needs at least 20 events and strictly more than 60,000 ms since the last
        // upload.
        if (batchMatched && eventCount >= 20
                && elapsedSinceLastUploadMs > 60000L) return true;

        return false;
    }
}
