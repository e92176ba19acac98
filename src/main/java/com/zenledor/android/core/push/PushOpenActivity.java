/*
 * Trampoline activity started by the pending intents NotificationFactory builds. It reads the
 * extras those intents set, does all its work in onCreate and finishes at once without an
 * animation. PushClickAction.parse, given the raw action and whether the splash screen has already
 * navigated, picks the route; DISMISS only cancels the notification and records nothing.
 */
package com.zenledor.android.core.push;

import app.deeplink.ActionRouter;

import push.PendingPushCache;
import push.PushClickAction;

import app.ui2.RtlLocale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.zenledor.android.SplashScreenActivity;
import com.zenledor.android.core.analytics.AnalyticsEvents;

import container.AppContainer;

/**
 * Handles a notification tap: cancels the notification, records the open and routes the push
 * action, either right away, through the splash screen, or by launching the app.
 */
public final class PushOpenActivity extends Activity {

    @Override
    protected void attachBaseContext(@NonNull Context newBase) {
        super.attachBaseContext(RtlLocale.wrapWithFarsi(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RtlLocale.forceRtl(this);
        handleIntent(getIntent());
        // Finishing before overridePendingTransition(0, 0) closes the trampoline without a visible
        // transition.
        finish();
        overridePendingTransition(0, 0);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        int notificationId = intent.getIntExtra("push_notification_id", 0);
        // 0 is the getIntExtra default, meaning no id was passed; any other id is cancelled under
        // the push tag it was posted with.
        if (notificationId != 0) {
            NotificationManagerCompat.from(this).cancel("push", notificationId);
        }

        String rawAction = intent.getStringExtra("push_action");
        PushClickAction action = PushClickAction.parse(rawAction, SplashScreenActivity.isNavigated());
        if (action == PushClickAction.DISMISS) {
            return;
        }

        // The open is recorded for every action except DISMISS, before any routing.
        AppContainer.getInstance().getPushReportTracker().recordOpened(intent.getStringExtra("push_id"));

        String actionId = intent.getStringExtra("push_action_id");
        String actionUrl = intent.getStringExtra("push_action_url");
        switch (action) {
            case OPEN_NOW:
                AnalyticsEvents.trackPushOpen(false);
                ActionRouter.route(getApplicationContext(), rawAction, actionId, actionUrl, null);
                break;
            case VIA_SPLASH:
                // PendingPushCache holds the action until the splash screen picks it up. Unlike
                // the other two routes, this path tracks no push-open event.
                PendingPushCache.getInstance().store(rawAction, actionId, actionUrl);
                startActivity(new Intent(this, SplashScreenActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            // Any other parsed action just launches the app's launcher activity.
            default:
                launchApp();
                break;
        }
    }

    private void launchApp() {
        AnalyticsEvents.trackPushOpen(false);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

}
