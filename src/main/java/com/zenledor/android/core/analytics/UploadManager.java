package com.zenledor.android.core.analytics;

import analytics.events.TimedValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Retrying upload engine that drains analytics batches through a caller-provided transport.
 */
public final class UploadManager {
    /** Event storage drained by this manager. */
    private final EventRecorder analytics;
    /** Transport abstraction that reports one batch outcome. */
    private final Transport transport;

    /** Consecutive failed attempts since the last completed upload. */
    private int attempts;
    /** Dropped-event count carried until a batch is acknowledged or disabled. */
    private int baseCount;
    /** Earliest scheduler time for the next attempt, or {@code -1} when retry-ready. */
    private long nextAttemptAt = -1;
    /** Time the last upload attempt completed without a retry, or {@code -1} before then. */
    private long lastUploadAt = -1;

    /**
     * Minimal upload result shape so manager behavior can be covered without modeling HTTP clients.
     */
    public interface Transport {
        /**
         * Sends an encoded batch and reports enough response data for retry decisions.
         */
        Response send(byte[] payload) throws IOException;
    }

    /**
     * Result returned by the transport seam.
     */
    public static final class Response {
        /** Response status, or {@code -1} when the transport failed. */
        final int status;
        /** Response message passed to the retry policy. */
        final String message;
        /** Response detail passed to the retry policy. */
        final String detail;

        /**
         * @param status response status used by retry policy
         * @param message response message passed to the retry policy
         * @param detail optional response detail
         */
        public Response(int status, String message, String detail) {
            this.status = status;
            this.message = message;
            this.detail = detail;
        }
    }

    /**
     * Creates a manager over an existing event recorder and transport seam.
     */
    public UploadManager(EventRecorder analytics, Transport transport) {
        this.analytics = analytics;
        this.transport = transport;
    }

    /**
     * Reports whether any analytics records are pending.
     */
    public boolean hasPendingEvents() {
        return analytics.getEventQueue().count() > 0;
    }

    /**
     * Reports the current retry delay in milliseconds.
     */
    public synchronized long getRetryDelay() {
        // The result is never negative, and it is 0 when no backoff is pending.
        return nextAttemptAt >= 0 ? Math.max(0, nextAttemptAt - analytics.getClock().getWallClockMillis()) : 0;
    }

    /**
     * Runs one upload attempt when policy and retry backoff allow it.
     */
    public synchronized boolean tryUpload(boolean backgrounded, boolean flushRequested, boolean batchMatched) {
        if (!analytics.isUploadAllowed()) return false;

        long now = analytics.getClock().getWallClockMillis();
        // While a backoff is pending nothing is attempted here, not even a requested flush.
        if (nextAttemptAt >= 0 && now < nextAttemptAt) return false;

        int count = analytics.getEventQueue().count();
        // Before the first upload, elapsed is Long.MAX_VALUE, so the time-based thresholds pass
        // immediately.
        long elapsed = lastUploadAt < 0 ? Long.MAX_VALUE : now - lastUploadAt;

        if (!UploadPolicy.shouldUpload(count, backgrounded, elapsed, batchMatched, flushRequested)) {
            return false;
        }

        uploadNow();
        return true;
    }

    /**
     * Uploads now unless a retry backoff is still pending.
     */
    public synchronized RetryPolicy.Decision uploadIfReady() {
        // null here means the call is still waiting on a backoff, which is distinct from a
        // decision.
        return getRetryDelay() > 0 ? null : uploadNow();
    }

    /**
     * Sends batches until an acknowledgement clears the queue or another outcome is returned.
     */
    public synchronized RetryPolicy.Decision uploadNow() {
        if (!analytics.isUploadAllowed()) return null;

        RetryPolicy.Decision decision = null;

        // At most 5 batches are sent per call, which bounds the time spent holding the lock. The
        // loop continues only after an ACK while events remain.
        for (int i = 0; i < 5; i++) {
            decision = sendBatch();

            boolean hasMore = analytics.getEventQueue().count() > 0;
            if (decision.action != RetryPolicy.Action.ACK || !hasMore) {
                break;
            }
        }

        return decision;
    }

    /**
     * Loads one encoded batch, sends it, and applies the resulting queue/backoff decision.
     */
    private RetryPolicy.Decision sendBatch() {
        EventStore store = analytics.getEventQueue();

        List<TimedValue> batch = store.load(200);
        // Only the selected events are encoded and, on DROP, deleted. Anything left over stays
        // queued for a later batch.
        List<TimedValue> selected = EventPayloadEncoder.selectFittingEvents(
                batch, 200, 200000);

        // The dropped count carried from earlier attempts is added to the newly taken count. For
        // example, 3 carried plus 2 new is 5.
        int dropped = baseCount + store.takeDropped();
        // sentAt serves both as the header time and as the base for the retry delay and for
        // lastUploadAt.
        long sentAt = analytics.getClock().getWallClockMillis();

        BatchHeader header = new BatchHeader(
                analytics.getClock().getElapsedMillis(),
                analytics.currentSessionId(),
                sentAt,
                analytics.getSamplingPolicy().getSessionNumber(),
                analytics.getScreenName(),
                analytics.getContentType(),
                analytics.getContentId(),
                analytics.getEpisodeId(),
                dropped);

        byte[] payload = EventPayloadEncoder.encodeBatch(selected, header);

        Response response;
        try {
            response = transport.send(payload);
        } catch (IOException | RuntimeException e) {
            // A transport exception becomes status -1 and goes through RetryPolicy like any other
            // response.
            response = new Response(-1, null, null);
        }

        // attempts is the count before this attempt; it is incremented only on RETRY.
        RetryPolicy.Decision decision = RetryPolicy.decide(response.status, response.message, response.detail, attempts);
        applyResponse(decision, selected, dropped, sentAt);

        return decision;
    }

    /**
     * Applies acknowledgement, disablement, dropping, or retry scheduling to queue state.
     */
    private void applyResponse(RetryPolicy.Decision d, List<TimedValue> batch,
                               int dropped, long sentAt) {
        EventStore store = analytics.getEventQueue();

        switch (d.action) {
            case ACK:
                // Removal uses the decision's ackSeq, not the contents of the sent batch.
                store.removeUpTo(d.ackSeq);
                if (!d.lightMode) {
                    AnalyticsSettings.saveSettings(analytics.getPrefs(), true, false,
                            AnalyticsSettings.getSampleRate(analytics.getPrefs()));
                }
                resetBackoff(sentAt, 0);
                break;
            case DISABLE:
                // DISABLE clears the entire queue, not just this batch.
                store.clear();
                AnalyticsSettings.saveSettings(analytics.getPrefs(), false, d.lightMode,
                        AnalyticsSettings.getSampleRate(analytics.getPrefs()));
                resetBackoff(sentAt, 0);
                break;
            case DROP:
                List<Long> seqs = new ArrayList<>();
                for (TimedValue record : batch) {
                    seqs.add(record.timestamp);
                }
                store.deleteByIds(seqs);
                // DROP carries the dropped count forward into the next header, while ACK and
                // DISABLE reset it to 0.
                resetBackoff(sentAt, dropped);
                break;
            case RETRY:
            default:
                // takeDropped has already consumed the store's count, so it is kept here to avoid
                // losing it on retry.
                baseCount = dropped;
                attempts += 1;
                // The backoff is measured from when the batch was sent, not from when the response
                // arrived.
                nextAttemptAt = sentAt + d.delayMs;
                break;
        }
    }

    /**
     * Clears retry state after a successful, disabling, or definitively failed attempt.
     */
    private void resetBackoff(long now, int nextBaseCount) {
        baseCount = nextBaseCount;
        attempts = 0;
        nextAttemptAt = -1;
        // ACK, DISABLE and DROP all restart the policy's time windows from this attempt.
        lastUploadAt = now;
    }
}
