/*
 * Keeps the device's continue-watching and history lists in step with the server. refresh()
 * fetches both lists, corrects their timestamps by the server clock skew and writes them into the
 * WatchStore. startImport() uploads up to 50 local rows once per user, and ImportCallback finishes
 * that flow by setting the per-user flag and forcing a refresh. Removals and clearing change the
 * local store first, then send a fire-and-forget server call, which is skipped when no user or API
 * is available. resetRefresh() and refresh() share the "watch_refreshed_at" preference that
 * throttles refreshes.
 */
package com.zenledor.android.data.watch;

import app.network.ApiCallback;
import app.settings2.PreferenceStore;
import app.util.Clock;
import watch.WatchMapper;
import app.watch.WatchStore;

import com.zenledor.android.network.apis.WatchApi;
import com.zenledor.android.network.model.watch.WatchBatchBody;
import com.zenledor.android.network.model.watch.WatchListResponse;

import java.util.List;
import java.util.concurrent.Executor;

/** Continue-watching and history repository backed by a local WatchStore. */
public final class WatchRepository {

    /**
     * Package-private so that ImportCallback can set the per-user imported flag in the same store.
     */
    final PreferenceStore prefs;

    /** Fire-and-forget callback for write calls whose result is ignored. */
    private static ApiCallback noOpCallback() {
        return new ApiCallback() {
            @Override
            @SuppressWarnings("unused")
            public void onSuccess(Object body) {}
        };
    }

    private final WatchStore watchStore;
    private final WatchSyncer.ApiProvider apiProvider;
    private final WatchSyncer.UserIdProvider userIdProvider;
    private final Executor executor;
    private final Clock clock;


    public WatchRepository(WatchStore watchStore, WatchSyncer.ApiProvider apiProvider,
                           WatchSyncer.UserIdProvider userIdProvider, PreferenceStore prefs,
                           Executor executor, Clock clock) {
        this.watchStore = watchStore;
        this.apiProvider = apiProvider;
        this.userIdProvider = userIdProvider;
        this.prefs = prefs;
        this.executor = executor;
        this.clock = clock;
    }

    /** Uploads at most 50 local rows; the import callback then refreshes. */
    private void importChunk(String userId, WatchApi api) {
        List items = watchStore.getItems();
        // With nothing local to upload, the import counts as done at once, so later startImport()
        // calls go straight to a refresh.
        if (items.isEmpty()) {
            prefs.putBoolean("watch_imported_" + userId, true);
            refresh(true);
            return;
        }
        // Only the first 50 rows go into this request; for example, 120 local items send items
        // 0–49.
        List chunk = items.size() > 50
                ? items.subList(0, 50) : items;
        long snapshotCutoff = clock.now();
        api.importRows(new WatchBatchBody(WatchMapper.toRows(chunk), snapshotCutoff))
                .enqueue(new ImportCallback(this, userId));
    }

    /**
     * The server time is read as seconds and scaled to milliseconds before the local time is
     * subtracted. For example, serverTime 100 and a local clock of 102,500 ms give a skew of
     * -2,500 ms. A zero or negative server time gives 0, which means no correction.
     */
    private long computeClockSkew(WatchListResponse body) {
        long tSrv = body.serverTime;
        return tSrv > 0 ? tSrv * 1000L - clock.now() : 0L;
    }

    /** Deletes the user's entire watch history server-side and on device. */
    public void clearAll() {
        // The local store is cleared even when no user or API is available; only the server call
        // depends on them.
        watchStore.clear();
        String userId = userIdProvider.get();
        WatchApi api = apiProvider.get();
        if (userId == null || api == null) return;
        api.clear().enqueue(noOpCallback());
    }

    /** One-time local-to-server watch-history import; otherwise just a forced refresh. */
    public void startImport() {
        String userId = userIdProvider.get();
        WatchApi api = apiProvider.get();
        // A missing user or API, or an import already recorded for this user, falls back to a
        // forced refresh instead of an upload.
        if (userId == null || api == null || prefs.getBoolean("watch_imported_" + userId)) {
            refresh(true);
            return;
        }
        // importChunk reads the local store on the executor, not on the calling thread.
        executor.execute(() -> importChunk(userId, api));
    }

    /**
     * Invalidates the local watch state and forgets the last refresh time, so the next
     * refresh is not throttled.
     */
    public void resetRefresh() {
        watchStore.invalidate();
        prefs.remove("watch_refreshed_at");
    }

    /** Server-authoritative refresh (continue-watching + history). Throttled via prefs. */
    public void refresh(boolean force) {
        String userId = userIdProvider.get();
        WatchApi api = apiProvider.get();
        if (userId == null || api == null) return;

        long now = clock.now();
        // An unforced call is skipped within 300,000 ms (five minutes) of the last recorded
        // refresh. For example, a last refresh at 1,000,000 and now at 1,200,000 gives 200,000 <
        // 300,000, so nothing is fetched.
        if (!force && now - prefs.getLong("watch_refreshed_at") < 300000L) {
            return;
        }
        // The time is stored before the requests are sent, so the attempt counts for throttling
        // even if a request later fails.
        prefs.putLong("watch_refreshed_at", now);

        // Both requests are enqueued together, and each callback writes into the store on its own,
        // in whatever order the replies arrive.
        api.continueWatching(50).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(Object body) {
                handleResponse((WatchListResponse) body);
            }

            public void handleResponse(WatchListResponse body) {
                List items = WatchMapper.mapWithSkew(body.items(), computeClockSkew(body));
                watchStore.replaceItems(items);
                // The second argument is true when the reply holds fewer than the 50 items
                // requested, meaning the server returned a short page.
                watchStore.setContinueWatching(items, body.items().size() < 50, clock.now());
            }
        });
        // Only history page 1 is fetched here.
        api.history(1).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(Object body) {
                handleResponse((WatchListResponse) body);
            }

            public void handleResponse(WatchListResponse body) {
                watchStore.replaceItems(WatchMapper.mapWithSkew(body.items(), computeClockSkew(body)));
            }
        });
    }

    /** Removes the item locally, then on the server (fire-and-forget). */
    public void removeItem(String titleId, String profileId) {
        // The local row is removed even when no user or API is available; only the server call is
        // skipped then.
        watchStore.remove(titleId, profileId);
        String userId = userIdProvider.get();
        WatchApi api = apiProvider.get();
        if (userId == null || api == null) return;
        api.remove(titleId, profileId).enqueue(noOpCallback());
    }
}
