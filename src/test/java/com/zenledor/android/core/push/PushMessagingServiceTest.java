/*
 * Tests for the PushMessagingService as Firebase delivers to it, for its InboxPollWorker and for
 * its PushReportFlushWorker. A service is created per test against a started BackendServer, and
 * notifications are read from the shadow NotificationManager. message builds a data payload with
 * fixed base keys, and extra key-value pairs can add to or replace them. Cases cover showing a
 * push once and opening it through PushOpenActivity, and refusing expired, wrong-version, download
 * and switched-off payloads without marking them shown. Others cover token registration and an
 * inbox poll that advances its cursor and is reported by the flush worker. runWorker runs any
 * Worker directly on a background thread and is shared with UploadWorkerTest.
 */
package com.zenledor.android.core.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import com.google.firebase.messaging.RemoteMessage;
import com.zenledor.android.SignedInBackend;
import container.AppContainer;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import stubs.backend.BackendServer;

/** Push as Firebase delivers it: data messages, a new token, the inbox poll and the report flush. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    private BackendServer server;
    private PushMessagingService service;
    private ShadowNotificationManager notifications;

    @Before public void setUp() throws Exception {
        server = SignedInBackend.startServer();
        // create runs the service's onCreate, so it is ready to receive messages as the platform
        // would leave it.
        service = Robolectric.buildService(PushMessagingService.class).create().get();
        Context app = RuntimeEnvironment.getApplication();
        // The shadow records every notification posted, so a count of zero means nothing was
        // shown.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After public void tearDown() { server.stop(); }

    /**
     * keyValues must come in key-value pairs; an odd count throws on the missing value.
     */
    private static RemoteMessage message(String id, String... keyValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("v", "1").addData("m", id).addData("t", "قسمت تازه").addData("b", "فصل ۲ منتشر شد")
                .addData("a", "tvseries").addData("ai", "201").addData("cat", "content");
        // The builder keeps data in a map, so a repeated key replaces the base value, as
        // message("602", "v", "2") does for v.
        for (int i = 0; i < keyValues.length; i += 2) b.addData(keyValues[i], keyValues[i + 1]);
        return b.build();
    }

    @Test
    public void dataMessageIsShownOnceAndOpensThroughPushOpen() throws Exception {
        String img = server.baseUrl() + "img/poster/201.png";
        // The same message id arrives twice, and only one notification may come of it.
        service.onMessageReceived(message("501", "img", img));
        service.onMessageReceived(message("501", "img", img));
        assertEquals(1, notifications.getAllNotifications().size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("قسمت تازه", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The content intent's saved intent shows where a tap goes and what action and id it
        // carries.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PushOpenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("tvseries", open.getStringExtra("push_action"));
        assertEquals("201", open.getStringExtra("push_action_id"));
    }

    @Test
    public void expiredMalformedDownloadAndSwitchedOffPayloadsShowNothing() {
        // The expiry field is in seconds, so this is one minute in the past.
        long pastSeconds = System.currentTimeMillis() / 1000 - 60;
        service.onMessageReceived(message("601", "exp", String.valueOf(pastSeconds)));
        service.onMessageReceived(message("602", "v", "2"));
        // A message with its own sender and the dl id, carrying p and s instead of the base keys.
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("m", "dl").addData("p", "e30=").addData("s", "x").build());
        // The content category is switched off before 603 arrives, so that push is refused.
        AppContainer.getInstance().getPushSettings().setCategoryEnabled(push.PushCategory.fromKey("content"), false);
        service.onMessageReceived(message("603"));
        assertEquals(0, notifications.getAllNotifications().size());
        // Switched on again, the same push is shown: a refused push was not marked as shown.
        AppContainer.getInstance().getPushSettings().setCategoryEnabled(push.PushCategory.fromKey("content"), true);
        service.onMessageReceived(message("603"));
        assertEquals(1, notifications.getAllNotifications().size());
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() throws Exception {
        service.onNewToken("token-abc");
        // Registration is asynchronous, so the server's received log is polled for the token for
        // up to ten seconds.
        assertTrue(SignedInBackend.await(() -> server.received().contains("token-abc"), 10_000));
    }

    @Test
    public void inboxPollShowsItemsSentSinceTheLastPollAndReportsThem() throws Exception {
        AppContainer container = AppContainer.getInstance();
        // The state the previous poll left: its cursor and the time it was set up (an hour ago).
        container.getPreferenceStore().putString("push_inbox_cursor", "0");
        container.getPreferenceStore().putLong("push_poll_setup_ms", container.getServerClock().getMillis() - 3_600_000L);
        // The poll worker is run directly; success means it finished without asking for a retry.
        assertEquals(ListenableWorker.Result.success(), runWorker(InboxPollWorker.class));
        // Of the stand-in's two inbox items only the one sent ten minutes ago is new.
        assertEquals(1, notifications.getAllNotifications().size());
        // The cursor moves to the newest item seen, so the next poll starts after it.
        assertEquals("2", container.getPreferenceStore().getString("push_inbox_cursor"));
        assertEquals(ListenableWorker.Result.success(), runWorker(PushReportFlushWorker.class));
        // The flush must send the shown item's id that the poll recorded.
        assertTrue(server.received(), server.received().contains("shown=[2]"));
    }

    /**
     * Builds WorkerParameters by hand with a random id, empty input and no tags, then creates the
     * worker through its (Context, WorkerParameters) constructor. A worker without that
     * constructor fails here with an exception.
     */
    public static ListenableWorker.Result runWorker(Class<? extends androidx.work.Worker> type) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
                androidx.work.WorkerFactory.getDefaultWorkerFactory(), null, null);
        androidx.work.Worker worker = type.getConstructor(Context.class, WorkerParameters.class).newInstance(app, params);
        // WorkManager runs doWork on its background executor, never on the main thread.
        return Executors.newSingleThreadExecutor().submit(worker::doWork).get();
    }
}
