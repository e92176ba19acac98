/*
 * Checks two paths for a push with Robolectric: a tap made before the app has started, and the
 * screen each action opens. In the first path, a message delivered to PushMessagingService posts a
 * notification. Its tap intent, run through PushOpenActivity, forwards to the splash, clears the
 * notification and leaves the action in PendingPushCache. The report worker then sends "shown" and
 * "opened" for the message id. The second test drives ActionRouter through a table of actions
 * while signed out and then signed in. Every test gets a fresh BackendServer that is started
 * before it and stopped after it.
 */
package com.zenledor.android.core.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import app.deeplink.ActionRouter;
import com.google.firebase.messaging.RemoteMessage;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.SplashScreenActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import push.PendingPushCache;
import stubs.backend.BackendServer;

/** A tap on a push: the splash when the app has not started yet, and the screen each action opens. */
@RunWith(RobolectricTestRunner.class)
public class PushOpenActivityTest {

    /**
     * Holds the server for the current test only; it records every report it receives, and the tap
     * test reads that record at its end.
     */
    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { server = SignedInBackend.startServer(); }

    @After public void tearDown() { server.stop(); }

    @Test
    public void tapBeforeTheAppStartedGoesThroughTheSplashAndIsReportedOpened() throws Exception {
        // Builds the service and runs it through create before delivering the message; the data
        // key "m" carries the id 701 that the server is later expected to list both as shown and
        // as opened.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("app@fcm.googleapis.com").addData("v", "1").addData("m", "701")
                        .addData("t", "فیلم تازه").addData("a", "movie").addData("ai", "102").build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification, which is the one the message above produced, since
        // nothing else posts one in this test.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The saved intent is what the notification's PendingIntent would fire when tapped, so
        // building the activity with it stands in for the tap.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();

        PushOpenActivity open = Robolectric.buildActivity(PushOpenActivity.class, tap).setup().get();
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());
        // Opening the tap is expected to cancel the notification it came from.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        // The action ("a") and its value ("ai") wait in the cache so they can be handled once the
        // splash has finished starting the app.
        PendingPushCache.PendingPush pending = PendingPushCache.getInstance().take();
        assertEquals("movie", pending.key);
        assertEquals("102", pending.value);
        assertEquals(androidx.work.ListenableWorker.Result.success(),
                PushMessagingServiceTest.runWorker(PushReportFlushWorker.class));
        // Both lists hold 701, so the worker flushed the shown and opened reports in one request.
        assertTrue(server.received(), server.received().contains("shown=[701] opened=[701]"));
    }

    /**
     * Returns the simple class name of the next started activity, the intent action for an
     * implicit intent such as an outside browser, or null when nothing started; for example a
     * component named "...feature.support.SupportActivity" loses everything up to its last dot and
     * yields "SupportActivity".
     */
    private String routed(String action, String code, String url) {
        ActionRouter.route(app, action, code, url, "عنوان");
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) return null;
        return next.getComponent() == null ? next.getAction() : next.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    @Test
    public void eachActionOpensItsScreenAndSignedOutOnesAskForLoginFirst() throws Exception {
        // Before signIn, actions that need an account are expected to open the login screen
        // instead of their own.
        assertEquals("LoginActivity", routed("support", null, null));
        assertEquals("LoginActivity", routed("devices", null, null));
        SignedInBackend.signIn();
        // Each row is action, code, url and the expected result; null means no activity may start,
        // as for the javascript: URL and the unknown action, and "MOVIE" in upper case is expected
        // to reach the same screen as the other title actions.
        String[][] cases = {
                {"support", null, null, "SupportActivity"},
                {"external_browser", null, "https://example.org/a", Intent.ACTION_VIEW},
                {"external_browser", null, "javascript:alert(1)", null},
                {"pair_tv", "123456", null, "DevicesActivity"},
                {"go", "renew", null, "PlansActivity"},
                {"go", "password", null, "ProfileActivity"},
                {"go", "request", null, "MainActivity"},
                {"go", "report", null, "ReportsActivity"},
                {"go", "invite", null, "AffiliateActivity"},
                {"go", "speedtest", "m:102", "DetailsActivity"},
                {"MOVIE", "102", null, "DetailsActivity"},
                {"tvseries", "201", null, "DetailsActivity"},
                {"sub", null, null, "PlansActivity"},
                {"genre", "1", null, "CatalogActivity"},
                {"country", "1", null, "CatalogActivity"},
                {"webview", null, server.baseUrl() + "web/terms", "WebViewActivity"},
                {"downloads", null, null, "DownloadsActivity"},
                {"devices", null, null, "DevicesActivity"},
                {"affiliate", null, null, "AffiliateActivity"},
                {"unknown", null, null, null},
        };
        // Collects every mismatch instead of failing on the first, so one failed run names all
        // wrong routes.
        List<String> wrong = new ArrayList<>();
        for (String[] c : cases) {
            String got = routed(c[0], c[1], c[2]);
            // A null expectation fails when anything started; otherwise the result must match
            // exactly.
            if (c[3] == null ? got != null : !c[3].equals(got)) wrong.add(c[0] + "/" + c[1] + " -> " + got);
        }
        assertTrue(wrong.toString(), wrong.isEmpty());
    }
}
