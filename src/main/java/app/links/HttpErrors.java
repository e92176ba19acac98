package app.links;

import java.net.HttpURLConnection;

/**
 * Classifies errors reported by the HTTP client
 *
 */
public abstract class HttpErrors {

    /**
     * Whether an error is a 403 with {@code errorBody} equal to {@code 0}
     *
     * @param status     the HTTP status code
     * @param errorBody  the error body value, 0 when there was no body
     * @return {@code true} for a 403 with {@code errorBody} of {@code 0}
     */
    public static boolean isForbidden(final int status, final int errorBody) {
        // Both must hold: a 403 with any nonzero errorBody, or any other status, gives false.
        return status == HttpURLConnection.HTTP_FORBIDDEN && errorBody == 0;
    }
}
