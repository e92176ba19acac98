package push;

import A1.P_2;

import android.content.Context;

import app.settings2.PreferenceStore;
import container.AppContainer;

import com.zenledor.android.core.push.InboxPollWorker;

import java.util.concurrent.TimeUnit;

public abstract class PushInboxScheduler {
    /**
     * The flag is written after the call, so if the call throws, the next run repeats it.
     */
    private static void cancelLegacySupportWork(final P_2 manager,
                                                final PreferenceStore prefs) {
        if (prefs.getBoolean("push_legacy_support_work_cancelled")) return;
        manager.a("support-reply");
        prefs.putBoolean2("push_legacy_support_work_cancelled", true);
    }

    /**
     * Safe to call repeatedly, because the work is addressed by the fixed name "push-inbox-poll"
     * every time.
     */
    public static void scheduleInboxPoll(final Context context) {
        final Context appContext = context.getApplicationContext();
        AppContainer.init(appContext);
        final AppContainer appContainer = AppContainer.getInstance();
        final P_2 manager = P_2.g(appContext);
        // Legacy cleanup runs before the eligibility check, so it happens even when no poll is
        // scheduled.
        cancelLegacySupportWork(manager, appContainer.getCacheDirectory());
        // Ineligible devices take this branch, which uses the same work name as the scheduling
        // below.
        if (!PushEligibility.isEligibleForPush(
                appContainer.getAppSettings().getPushProvider(),
                appContainer.getCacheDirectory().getBoolean("push_has_token"),
                appContainer.getNotificationStatus().isAllowed())) {
            manager.a("push-inbox-poll");
            return;
        }
        final A1.F_2 request = new A1.F_2.a_2(
                InboxPollWorker.class,
                appContainer.getAppSettings().getPollIntervalMinutes(),
                TimeUnit.MINUTES)
                .j(new A1.d_2.a_2()
                        .b(A1.w_2.CONNECTED)
                        .a())
                .b();
        manager.d("push-inbox-poll", A1.i_2.UPDATE, request);
    }
}
