package app.links;

import java.net.HttpURLConnection;

/**
 * Classifies errors reported by the HTTP client
 *
 */
public abstract class HttpErrors {

    /**
     * Whether an error is a 403 with {@code attempts} equal to {@code 0}
     *
     * @param status     the HTTP status code
     * @param attempts   the retries made so far for the current link, 0 when none
     * @return {@code true} for a 403 with {@code attempts} of {@code 0}
     */
    public static boolean isForbidden(final int status, final int attempts) {
        // Both must hold: a 403 with any nonzero attempts, or any other status, gives false.
        return status == HttpURLConnection.HTTP_FORBIDDEN && attempts == 0;
    }
}
