package com.zenledor.android.core.push;

import push.PushEligibility;
import push.PushInboxScheduler;
import push.PushMessage;
import push.PushPayloadRouter;
import push.PushTextUtils;
import push.ShownPushStore;

import app.settings2.PreferenceStore;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import retrofit2.Response;

import com.zenledor.android.network.model.push.InboxResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import container.AppContainer;

/**
 * Fallback inbox poll next to FCM delivery. While push is not eligible it only re-schedules the
 * poll. Network failures and 5xx responses are retried by WorkManager.
 * <p>
 * The first poll records the setup time; if it has no stored cursor yet, it shows nothing and
 * only stores the cursor. Later polls show inbox items sent after the setup time and at most
 * three days ago.
 */
public class InboxPollWorker extends Worker {

    public InboxPollWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppContainer.init(getApplicationContext());
        AppContainer container = AppContainer.getInstance();
        PreferenceStore prefs = container.getPreferenceStore();

        // While push is not eligible nothing is fetched. The poll is only scheduled again, so it
        // can run once eligibility changes.
        if (!PushEligibility.isEligibleForPush(
                container.getAppSettings().getPushMode(),
                prefs.getBoolean("push_has_token"),
                container.getPushSettings().isMasterEnabled())) {
            PushInboxScheduler.scheduleInboxPoll(getApplicationContext());
            return Result.success();
        }

        String storedCursor = prefs.getString("push_inbox_cursor");
        // A blank stored cursor is sent as null rather than as an empty or whitespace string.
        String fetchCursor = PushTextUtils.isBlank(storedCursor) ? null : storedCursor;

        Response<InboxResponse> response;
        try {
            response = container.getPushRepository().fetchInbox(fetchCursor);
        } catch (IOException | RuntimeException failure) {
            // Transport and unexpected errors are treated as transient.
            return Result.retry();
        }

        if (!response.isSuccessful()) {
            // Only 5xx codes take the retry result. Any other unsuccessful code, such as 4xx, ends
            // the run with the same result as a normal finish.
            return response.code() >= 500 ? Result.retry() : Result.success();
        }
        InboxResponse body = response.body();
        if (body == null || body.isError()) {
            return Result.success();
        }

        long nowMs = container.getServerClock().getMillis();
        long sinceMs = prefs.getLong("push_poll_setup_ms");
        // A setup time of zero or below means no poll has stored one yet. It is set to now, so
        // items sent before this first poll are filtered out on later polls.
        boolean sessionStart = sinceMs <= 0L;
        if (sessionStart) {
            sinceMs = nowMs;
            prefs.putLong("push_poll_setup_ms", sinceMs);
        }

        // The very first poll without a stored cursor shows nothing.
        boolean shown = (sessionStart && PushTextUtils.isBlank(storedCursor))
                || showInboxItems(container, body, sinceMs, nowMs);
        // False only when the worker was stopped while showing items. In that case neither the
        // cursor nor the domain list is updated.
        if (!shown) {
            return Result.success();
        }
        String task = PushTextUtils.firstNonBlank(body.cursor, storedCursor);
        if (task != null) {
            prefs.putString("push_inbox_cursor", task);
        }

        // The inbox response also carries the domain list timestamp.
        refreshDomains(container, body.dlAt);
        return Result.success();
    }

    /**
     * Shows the fresh items of one inbox page, at most the newest 20; older fresh items are only
     * marked shown. Returns false if the worker was stopped meanwhile.
     */
    private boolean showInboxItems(@NonNull AppContainer container, @NonNull InboxResponse body,
                                   long sinceMs, long nowMs) {
        // Items that PushMessage.fromJson turns into null are dropped before the freshness filter.
        List<PushMessage> fresh = new ArrayList<>();
        for (JsonObject item : body.items()) {
            PushMessage message = PushMessage.fromJson(item);
            if (message != null) {
                fresh.add(message);
            }
        }
        InboxItemSelector.Selection selection =
                InboxItemSelector.takeLatest(
                        InboxItemSelector.filterFresh(fresh, sinceMs, nowMs),
                        20);
        ShownPushStore store = container.getShownPushStore();
        // Overflow items are marked shown without being posted. A later poll or FCM delivery of
        // the same id is then rejected by PushDecider as a duplicate.
        for (PushMessage skipped : selection.overflow) {
            store.markShown(skipped.getId());
        }
        for (PushMessage message : selection.toShow) {
            // Checked before each item. A stop leaves the items already posted in place and skips
            // the rest.
            if (isStopped()) {
                return false;
            }
            try {
                // A failing item is only logged, so the remaining items are still shown.
                PushNotifier.show(getApplicationContext(), message, PushNotifier.PushSource.POLL);
            } catch (Throwable failure) {
                Log.w("InboxPollWorker", "inbox item " + message.getId()
                        + " not shown", failure);
            }
        }
        return true;
    }

    /**
     * Refreshes the domain list using the inbox's {@code dlAt}; failures are only logged so they
     * never fail the poll.
     */
    private void refreshDomains(@NonNull AppContainer container, Long dlAt) {
        if (isStopped()) {
            return;
        }
        try {
            PushPayloadRouter.routeIfNotExpired(dlAt, container.getEnvelopeHolder(),
                    container.getDomainManager()::forceRefresh);
        } catch (RuntimeException failure) {
            Log.w("InboxPollWorker", "domain list refresh failed", failure);
        }
    }
}
