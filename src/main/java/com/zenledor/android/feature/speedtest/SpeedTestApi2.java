package com.zenledor.android.feature.speedtest;

import com.zenledor.android.models.speedtest.LinkResponse;
import com.zenledor.android.models.speedtest.StartResponse;

import java.util.List;
import java.util.Map;

// The backend calls of a speed test.
public interface SpeedTestApi2 {
    // Uploads this user's top-server list.
    void uploadTopServers(List<ServerSpeed> servers, String mediaKey);

    // Starts a test session and returns its token. linksByServer maps each server id to
    // its cached link slugs.
    StartResponse startTest(String imdbId, String mediaType, boolean refresh, Map<Long, List<String>> linksByServer)
            throws SpeedTestApiException;

    // Mints a signed link for one server, optionally renewing the rejected renewSlug.
    LinkResponse link(String token, long serverId, String renewSlug) throws SpeedTestApiException;

    // Reports the outcome for a link.
    void report(String token, String slug, String code, Long elapsedMs) throws SpeedTestApiException;

    // Carries a failed call's error code so the runner can retry or abort.
    final class SpeedTestApiException extends Exception {
        /**
         * May be null. The runner turns a null code into "error" when starting, and treats it as
         * retryable when minting a link.
         */
        public final String code;
        public final boolean retryable;
        // Suggested retry delay in milliseconds; 0 when absent.
        public final long retryAfterMillis;

        public SpeedTestApiException(String code, boolean retryable, long retryAfterMillis, String detail) {
            // Without detail the message is the code, which becomes "null" when the code is null.
            super(detail == null ? String.valueOf(code) : detail);
            this.code = code;
            this.retryable = retryable;
            this.retryAfterMillis = retryAfterMillis;
        }
    }
}
