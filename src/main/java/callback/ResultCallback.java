/*
 * Receives a string together with a WorkManager ForegroundInfo result.
 */
package callback;

import androidx.work.ForegroundInfo;

public interface ResultCallback {
    void onResult(String unused, ForegroundInfo result);
}
