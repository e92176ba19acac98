/*
 * In UpdateRepository, saving also stamps the current clock time, which getLastCheckTime returns.
 */
package app.update;

import com.zenledor.android.network.model.update.UpdateInfo;

/**
 * The last update information the server sent, and when.
 */
public interface UpdateStore {

    void saveUpdateInfo(UpdateInfo info);

    /** Milliseconds of the last stored answer; 0 before the first. */
    long getLastCheckTime();

    /** The last stored answer, or null. */
    UpdateInfo getLatest();
}
