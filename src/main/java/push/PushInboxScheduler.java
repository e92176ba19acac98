/*
 * Keeps the periodic inbox-poll work in line with push settings. Each call initializes the
 * AppContainer from the application context, cancels an older "support-reply" job once, then
 * either cancels "push-inbox-poll" when polling isn't wanted or enqueues it as unique periodic
 * work that needs a network connection.
 */
package push;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.settings2.PreferenceStore;
import container.AppContainer;

import com.zenledor.android.core.push.InboxPollWorker;

import java.util.concurrent.TimeUnit;

public abstract class PushInboxScheduler {
    private static void cancelLegacySupportWork(final WorkManager manager,
                                                final PreferenceStore prefs) {
        // The flag makes the legacy cancel a one-time step; it is set only after cancelUniqueWork
        // has been issued.
        if (prefs.getBoolean("push_legacy_support_work_cancelled")) return;
        manager.cancelUniqueWork("support-reply");
        prefs.putBoolean("push_legacy_support_work_cancelled", true);
    }

    public static void scheduleInboxPoll(final Context context) {
        final Context appContext = context.getApplicationContext();
        AppContainer.init(appContext);
        final AppContainer appContainer = AppContainer.getInstance();
        final WorkManager manager = WorkManager.getInstance(appContext);
        cancelLegacySupportWork(manager, appContainer.getPreferenceStore());
        // Polling runs only when notifications are on and the push mode is not fcm with a stored
        // token.
        if (!PushEligibility.isEligibleForPush(
                appContainer.getAppSettings().getPushMode(),
                appContainer.getPreferenceStore().getBoolean("push_has_token"),
                appContainer.getPushSettings().isMasterEnabled())) {
            // Cancelling here also stops a poll scheduled earlier, once push was turned off or a
            // token arrived.
            manager.cancelUniqueWork("push-inbox-poll");
            return;
        }
        // The interval comes from app settings in minutes; with KEEP, a poll that is already
        // enqueued keeps its earlier interval and constraints.
        final PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                InboxPollWorker.class,
                appContainer.getAppSettings().getPushPollMinutes(),
                TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        // KEEP: WorkManager 2.7.1 has no UPDATE, and REPLACE would cancel the running
        // InboxPollWorker, which calls this method itself.
        manager.enqueueUniquePeriodicWork("push-inbox-poll", ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
