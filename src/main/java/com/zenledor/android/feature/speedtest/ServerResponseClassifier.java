package com.zenledor.android.feature.speedtest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies the first response of a measurement on pure HTTP:
 * <ul>
 *   <li>2xx → measure.</li>
 *   <li>2xx with an html content type → that LINK is broken.</li>
 *   <li>4xx → the LINK is broken.</li>
 *   <li>5xx → the SERVER is broken.</li>
 *   <li>anything else → the link is down.</li>
 * </ul>
 */
public final class ServerResponseClassifier {

    public enum ResponseClass { MEASURE, BROKEN_LINK, BROKEN_SERVER, DOWN }

    public final ResponseClass responseClass;

    public final String detail; // html or the status code; null otherwise

    public static ServerResponseClassifier classify(int status, String contentType) {
        // 2xx is checked first, so an html body with a 2xx status counts as a broken link, never
        // as a measurement.
        if (status >= 200 && status < 300) {
            // Matches anywhere in the header, ignoring case, so "text/html; charset=utf-8" also
            // counts.
            if (contentType != null && contentType.toLowerCase().contains("text/html")) {
                // an html page instead of media
                return new ServerResponseClassifier(ResponseClass.BROKEN_LINK, "html");
            }
            return new ServerResponseClassifier(ResponseClass.MEASURE, null);
        }
        if (status >= 500 && status < 600) {
            return new ServerResponseClassifier(ResponseClass.BROKEN_SERVER, String.valueOf(status));
        }
        if (status >= 400 && status < 500) {
            return new ServerResponseClassifier(ResponseClass.BROKEN_LINK, String.valueOf(status));
        }
        // any other status
        return new ServerResponseClassifier(ResponseClass.DOWN, null);
    }

    /**
     * Total resource size: the Content-Range total ("/138791060" → that) when
     * present, otherwise the Content-Length of a 200. Returns 0 otherwise or
     * when the Content-Range total does not parse.
     */
    public static long parseTotal(int status, String contentRange, long contentLength) {
        if (contentRange != null) {
            Matcher matcher = TOTAL_PATTERN.matcher(contentRange);

            if (matcher.find()) {
                try {
                    return Long.parseLong(matcher.group(1));
                } catch (NumberFormatException ignored) {
                    // A total too large for a long gives 0 and does not fall back to
                    // Content-Length.
                    return 0;
                }
            }
        }
        // Content-Length is used only for a 200; a 206 length covers just the range.
        return status == 200 && contentLength > 0 ? contentLength : 0;
    }

    private static final Pattern TOTAL_PATTERN = Pattern.compile("/(\\d+)\\s*$");

    private ServerResponseClassifier(ResponseClass responseClass, String detail) {
        this.responseClass = responseClass;
        this.detail = detail;
    }
}
