package background.work;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

/**
 * Attaches foreground info to the work with the given UUID. The outcome arrives through the
 * returned future, not by the return of the call.
 */
public interface ForegroundUpdater {
    /**
     * Sets a {@link ForegroundInfo} for the work with the given id.
     *
     * @param context The application {@link Context}
     * @param id      The ID of the work
     * @param foregroundInfo The {@link ForegroundInfo} instance
     * @return A {@link ListenableFuture} instance
     */
    ListenableFuture<Void> setForegroundAsync(Context context, UUID id,
                                              ForegroundInfo foregroundInfo);
}
