/*
 * Sends queued watch-progress entries from WatchProgressQueue to the server and reports whether
 * the background job is finished or should retry. runSync() drains the queue in rounds of up to
 * 500 pending entries and splits each round into 50-item batches that pushBatch() sends
 * synchronously. A round's entries are marked synced only after every batch of that round
 * succeeds. An account rejection, or a missing user or API, discards the pending queue and reports
 * DONE.
 */
package com.zenledor.android.data.watch;

import app.util.Clock;
import watch.WatchBatches;
import watch.WatchMapper;
import watch.WatchProgressQueue;

import retrofit2.Response;

import com.zenledor.android.network.apis.WatchApi;
import com.zenledor.android.network.model.watch.WatchBatchBody;
import com.zenledor.android.network.model.watch.WatchStatusResponse;

import java.io.IOException;
import java.util.List;

/** Pushes queued watch progress to the server. */
public final class WatchSyncer {

    /**
     * OK moves on to the next batch, RETRY stops the run for a later retry, and REJECTED drops the
     * queue.
     */
    private enum BatchResult { OK, RETRY, REJECTED }

    public enum SyncResult { DONE, RETRY }

    public interface ApiProvider {
        WatchApi get();
    }

    public interface UserIdProvider {
        String get();
    }

    private final WatchProgressQueue store;
    private final Clock clock;
    private final ApiProvider apiProvider;
    private final UserIdProvider userIdProvider;

    public WatchSyncer(WatchProgressQueue store, ApiProvider apiProvider, UserIdProvider userIdProvider) {
        this(store, apiProvider, userIdProvider, Clock.SYSTEM_CLOCK);
    }

    public WatchSyncer(WatchProgressQueue store, ApiProvider apiProvider, UserIdProvider userIdProvider,
                       Clock clock) {
        this.store = store;
        this.apiProvider = apiProvider;
        this.userIdProvider = userIdProvider;
        this.clock = clock;
    }

    public SyncResult runSync() {
        String userId = userIdProvider.get();
        WatchApi api = apiProvider.get();
        if (userId == null || api == null) {
            store.clearPending();
            return SyncResult.DONE;
        }

        // At most 20 rounds of 500 run per call, so one run handles up to 10,000 entries; anything
        // left over waits for the next sync.
        for (int round = 0; round < 20; round++) {
            List pending = store.getPending(500);
            if (pending.isEmpty()) break;

            for (Object chunk : WatchBatches.partition(pending, 50)) {
                long snapshotCutoff = clock.now();
                BatchResult batchResult = pushBatch(api, (List) chunk, snapshotCutoff);
                if (batchResult == BatchResult.REJECTED) {
                    store.clearPending();
                    return SyncResult.DONE;
                }
                // Returning here leaves this round's entries unmarked, including batches already
                // accepted, so the whole round is sent again next time.
                if (batchResult == BatchResult.RETRY) return SyncResult.RETRY;
            }
            store.markSynced(WatchBatches.keysOf(pending));
        }
        return SyncResult.DONE;
    }

    /** Pushes one batch; network and runtime errors count as a retry. */
    private static BatchResult pushBatch(WatchApi api, List chunk, long snapshotCutoff) {
        try {
            Response<WatchStatusResponse> response =
                    api.progress(new WatchBatchBody(WatchMapper.toRows(chunk), snapshotCutoff)).execute();
            WatchStatusResponse body = response.body();
            if (!response.isSuccessful() || body == null || !body.ok()) {
                // Any failure counts as a retry unless a body is present and reports the account
                // as rejected; a failed response with a null body is therefore a retry.
                return body != null && body.accountRejected() ? BatchResult.REJECTED : BatchResult.RETRY;
            }
            return BatchResult.OK;
        } catch (IOException | RuntimeException e) {
            return BatchResult.RETRY;
        }
    }
}
