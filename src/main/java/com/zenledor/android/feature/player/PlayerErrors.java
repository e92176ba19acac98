package com.zenledor.android.feature.player;

import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;

/**
 * Pure helpers for categorizing playback failures.
 */
public abstract class PlayerErrors {
    /**
     * Likely origin of a playback failure, as resolved by {@link #resolveSource}.
     */
    public enum PlaybackSource {
        HOST,
        OFFLINE,
        RETRY,
        FILE
    }

    /**
     * Walks the exception cause chain looking for a {@link InvalidResponseCodeException}.
     *
     * <p>First match wins and unwinding stops as soon as {@code getCause()} loops back on
     * itself. Returns {@code 0} when no HTTP status is reachable from {@code error}.
     */
    public static int getHttpStatusCode(Throwable error) {
        Throwable current = error;
        while (current != null) {
            // The first InvalidResponseCodeException from the outside inward wins, even when a deeper
            // cause carries a different code.
            if (current instanceof InvalidResponseCodeException) {
                InvalidResponseCodeException statusError = (InvalidResponseCodeException) current;
                return statusError.responseCode;
            }
            // This stops when a throwable reports itself as its own cause, which would otherwise
            // loop forever on the same object.
            if (current.getCause() == current) {
                break;
            }
            current = current.getCause();
        }
        // Zero means that no status was found. Callers treat any value of zero or below as
        // unknown.
        return 0;
    }

    /**
     * Resolves the most plausible {@link PlaybackSource} from coarse connectivity signals.
     *
     * <p>A local file wins outright, then a positive HTTP status, then a device-offline state,
     * then the retry signal, and finally the host as the default.
     *
     * @param status       observed HTTP status (positive indicates host produced a response).
     * @param isRetry      selects {@link PlaybackSource#RETRY} when online without a status.
     * @param isDeviceOnline device-level connectivity flag.
     * @param isOffline    `true` when playback is sourced from a file.
     */
    public static PlaybackSource resolveSource(int status, boolean isRetry, boolean isDeviceOnline, boolean isOffline) {
        // The checks run in priority order. File playback reports FILE even when a positive status
        // or offline state is also present.
        if (isOffline) {
            return PlaybackSource.FILE;
        }
        if (status > 0) {
            return PlaybackSource.HOST;
        }
        if (!isDeviceOnline) {
            return PlaybackSource.OFFLINE;
        }
        // This is reached only when online with no status. Without the retry flag it falls back to
        // HOST.
        return isRetry ? PlaybackSource.RETRY : PlaybackSource.HOST;
    }
}
