/*
 * Sends a one-byte Range request to learn whether a URL serves ranges, its total size, its final
 * URL after redirects and its content type. The response code decides the status: 206 is RANGES,
 * 200 NO_RANGES, 403 or 410 EXPIRED, 5xx, 408 or 429 NETWORK, and anything else FAILED. An invalid
 * URL gives FAILED with code 0, and an I/O or runtime failure during the call gives NETWORK with
 * code 0.
 */
package app.download.ranged;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RangeProbe {
    // Captures the total size at the end of a Content-Range header
    private static final Pattern TOTAL_LENGTH_PATTERN = Pattern.compile("/(\\d+)\\s*$");

    public enum ProbeStatus {
        RANGES,
        NO_RANGES,
        EXPIRED,
        FAILED,
        NETWORK
    }

    /**
     * length is -1 when unknown; url and contentType are null and httpCode 0 when no response was
     * received.
     */
    public static final class ProbeResult {
        public final String contentType;
        public final int httpCode;
        public final long length;
        public final ProbeStatus status;
        public final String url;

        ProbeResult(ProbeStatus status, long length, String url, String contentType, int httpCode) {
            this.status = status;
            this.length = length;
            this.url = url;
            this.contentType = contentType;
            this.httpCode = httpCode;
        }
    }

    /**
     * Each path that got a response closes it before returning; a failure while reading it closes
     * it and rethrows into the outer catch, which reports NETWORK.
     */
    public static ProbeResult probe(Call.Factory client, String url) {
        Request request;
        try {
            request = new Request.Builder()
                    .url(url)
                    .header("Range", "bytes=0-0")
                    .build();
        } catch (IllegalArgumentException e) {
            // The request builder rejects a malformed URL with IllegalArgumentException, so a bad
            // URL is FAILED rather than NETWORK.
            return new ProbeResult(ProbeStatus.FAILED, -1, null, null, 0);
        }

        try {
            Call call = client.newCall(request);
            Response r = FirebasePerfOkHttpClient.execute(call);
            try {
                int code = r.code();
                String finalUrl = r.request().url().toString();
                String contentType = r.header("Content-Type");
                if (code == 206) {
                    // For 206 the size comes from the total in Content-Range, not from the
                    // one-byte body.
                    ProbeResult probeResult = new ProbeResult(
                            ProbeStatus.RANGES,
                            parseTotalLength(r.header("Content-Range")),
                            finalUrl,
                            contentType,
                            code
                    );
                    r.close();
                    return probeResult;
                } else if (code == 200) {
                    ResponseBody body = r.body();
                    // A 200 ignored the range; its body length is the full size, or -1 if the body
                    // is absent or its length unknown.
                    ProbeResult probeResult2 = new ProbeResult(
                            ProbeStatus.NO_RANGES,
                            body == null ? -1 : body.contentLength(),
                            finalUrl,
                            contentType,
                            code
                    );
                    r.close();
                    return probeResult2;
                } else if (code == 403 || code == 410) {
                    ProbeResult probeResult3 = new ProbeResult(
                            ProbeStatus.EXPIRED,
                            -1,
                            finalUrl,
                            contentType,
                            code
                    );
                    r.close();
                    return probeResult3;
                } else if (code >= 500 || code == 408 || code == 429) {
                    ProbeResult probeResult4 = new ProbeResult(
                            ProbeStatus.NETWORK,
                            -1,
                            finalUrl,
                            contentType,
                            code
                    );
                    r.close();
                    return probeResult4;
                } else {

                    ProbeResult probeResult5 = new ProbeResult(
                            ProbeStatus.FAILED,
                            -1,
                            finalUrl,
                            contentType,
                            code
                    );
                    r.close();
                    return probeResult5;

                }
            } catch (Throwable th) {
                if (r != null) {
                    try {
                        r.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
        } catch (IOException | RuntimeException e2) {
            // Runtime failures are caught too, so the probe reports NETWORK instead of throwing.
            return new ProbeResult(ProbeStatus.NETWORK, -1, null, null, 0);
        }
    }

    /**
     * Returns the digits after the last slash, e.g. 5000 for bytes 0-0/5000, or -1 for a missing
     * header or a total of *.
     */
    static long parseTotalLength(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        Matcher matcher = TOTAL_LENGTH_PATTERN.matcher(contentRange);
        return matcher.find() ? Long.parseLong(matcher.group(1)) : -1;
    }
}
