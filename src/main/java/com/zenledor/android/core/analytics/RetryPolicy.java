package com.zenledor.android.core.analytics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Decides what to do with each POST verdict.
 *
 * A successful answer acks the queue up to {@code ack_seq}. For 429 the retry
 * delay follows {@code Retry-After} when it is a number of seconds, otherwise
 * retries use exponential backoff with a 30 minute ceiling. A missing
 * {@code light} or {@code enabled} field is treated as {@code true}.
 */
abstract class RetryPolicy {

    /** Base backoff for transient failures; capped at 30 minutes. */
    private static final long BACKOFF_BASE_MS = 60_000L;
    private static final long MAX_BACKOFF_MS = 30 * 60_000L;

    /** What to do with the batch. */
    enum Action {
        /** The server accepted the batch up to {@code ackSeq}. */
        ACK,
        /** The server rejected the batch; sending it again cannot succeed. */
        DROP,
        /** Try again later. */
        RETRY,
        /** The server answered {@code enabled=false}. */
        DISABLE,
    }

    /** One verdict for one POST. */
    static final class Decision {
        final Action action;
        /** Highest acked sequence; meaningful only for {@link Action#ACK}. */
        final long ackSeq;
        /** Delay before the next attempt, for {@link Action#RETRY}. */
        final long delayMs;
        /** Whether the server asked for light mode. */
        final boolean lightMode;

        Decision(Action action, long ackSeq, long delayMs, boolean lightMode) {
            this.action = action;
            this.ackSeq = ackSeq;
            this.delayMs = delayMs;
            this.lightMode = lightMode;
        }
    }

    /**
     * Turns one HTTP outcome into a verdict.
     */
    static Decision decide(int httpCode, String body, String retryAfterHeader, int consecutiveFailures) {
        // Only exactly 200 is parsed. Other 2xx and 3xx codes fall through to a backoff retry.
        if (httpCode == 200) return decideAck(body, consecutiveFailures);
        if (httpCode == 429) return retry(parseRetryAfter(retryAfterHeader));
        // 401 and 403 are retried with backoff instead of dropped.
        if (httpCode >= 400 && httpCode < 500 && httpCode != 401 && httpCode != 403) {
            // The server rejected the body itself: sending it again cannot succeed.
            return new Decision(Action.DROP, 0L, 0L, true);
        }
        // 5xx, 401/403 and any other code.
        return retry(backoffMillis(consecutiveFailures));
    }

    /** Capped exponential backoff: 60s, 120s, 240s, ... capped at 30 mins. */
    static long backoffMillis(int consecutiveFailures) {
        // Negative counts act as 0. Bounding the shift keeps 60000 << shift far from overflow, and
        // the cap is reached at 5 failures (60000 × 32 = 1920000 > 1800000).
        int shift = Math.min(Math.max(0, consecutiveFailures), 10); // bound the shift
        return Math.min(MAX_BACKOFF_MS, BACKOFF_BASE_MS << shift);
    }

    private static Decision decideAck(String body, int consecutiveFailures) {
        JsonObject obj = parseResponse(body);
        // status must equal "success" exactly, and this check applies only to a 200 answer.
        if (obj == null || !"success".equals(getStringField(obj, "status"))) {
            // A 200 without a readable success status is retried.
            return retry(backoffMillis(consecutiveFailures));
        }
        // Without a usable ack_seq, the ack is 0.
        long ackSeq = obj.has("ack_seq") && !obj.get("ack_seq").isJsonNull()
                ? obj.get("ack_seq").getAsLong() : 0L;
        // light/enabled default to true when absent - see class comment.
        boolean light = !obj.has("light") || obj.get("light").getAsBoolean();
        boolean enabled = !obj.has("enabled") || obj.get("enabled").getAsBoolean();
        // enabled=false gives DISABLE even when ack_seq is present; ackSeq and light are still
        // carried.
        return new Decision(enabled ? Action.ACK : Action.DISABLE, ackSeq, 0L, light);
    }

    private static long parseRetryAfter(String header) {
        if (header == null) return BACKOFF_BASE_MS;
        try {
            // "120" gives 120000 ms, and "0" or a negative number gives 1000 ms. This delay is not
            // bounded by MAX_BACKOFF_MS.
            return Math.max(1, Long.parseLong(header.trim())) * 1000L; // delta-seconds
        } catch (NumberFormatException e) {
            return BACKOFF_BASE_MS; // HTTP-date form: fall back to the base delay
        }
    }

    private static Decision retry(long delayMs) {
        return new Decision(Action.RETRY, 0L, delayMs, true);
    }

    private static JsonObject parseResponse(String body) {
        if (body == null) return null;
        try {
            JsonElement el = JsonParser.parseString(body);
            // A body that parses to something other than an object is treated as unreadable, like
            // a parse failure.
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String getStringField(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        return (el == null || el.isJsonNull()) ? null : el.getAsString();
    }
}
