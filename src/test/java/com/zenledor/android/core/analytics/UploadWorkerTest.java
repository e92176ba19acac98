/*
 * Tests the analytics pipeline: events are recorded into the EventStore queue, and UploadWorker
 * sends them to the backend server. Before each test, the setup starts the server and fetches the
 * configuration through SettingsRepository, as the app does at start, which applies the server's
 * analytics settings. The first test expects a successful run to empty the queue and the server to
 * receive events. The second stops the server and expects the run to ask for a retry, keep the
 * queue and report backing off. It then switches analytics off with a local config and expects the
 * queue to drain.
 */
package com.zenledor.android.core.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.ListenableWorker.Result;
import app.api.SettingsRepository;
import app.network.ApiCallback;
import app.network.LoadError;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.core.push.PushMessagingServiceTest;
import com.zenledor.android.network.model.config.AnalyticsConfigDto;
import com.zenledor.android.network.model.config.Configuration;
import container.AppContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.backend.BackendServer;

/** Usage analytics: recorded in Room as the server's configuration allows, uploaded in batches, retried by policy. */
@RunWith(RobolectricTestRunner.class)
public class UploadWorkerTest {

    private BackendServer server;
    private AppContainer container;
    private EventStore queue;

    @Before public void setUp() throws Exception {
        server = SignedInBackend.startServer();
        container = AppContainer.getInstance();
        // The queue read here is the same store the tracker records into, so counts reflect what
        // trackScreen and trackPlaybackEvent wrote.
        queue = container.getAnalyticsTracker().getRecorder().getEventQueue();
        // The configuration as the splash fetches it: it carries the analytics switch.
        Object[] got = new Object[1];
        // The one-element array carries the callback's result back to the test thread; an error is
        // stored too, so the wait ends either way.
        new SettingsRepository(container.getApiClientFactory().getApiRetrofit(), container.getAppSettings())
                .fetchConfiguration(new ApiCallback<Configuration>() {
                    @Override public void onSuccess(Configuration config) { got[0] = config; }
                    @Override public void onError(LoadError error) { got[0] = error; }
                });
        assertTrue(SignedInBackend.await(() -> got[0] != null, 15_000));
        // The stored object is the failure message, so a LoadError shows its details when setup
        // fails.
        assertTrue(String.valueOf(got[0]), got[0] instanceof Configuration);
    }

    @After public void tearDown() { server.stop(); }

    /** The queue's size, read off the main thread as the app's own analytics thread reads it. */
    private int queued() {
        try {
            // count runs on a new single-thread executor and get() blocks until it returns; any
            // failure is rethrown as an AssertionError, so the test fails with the cause attached.
            return java.util.concurrent.Executors.newSingleThreadExecutor().submit(queue::count).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void recordScreenAndPlayback() throws InterruptedException {
        // Takes a baseline so the wait below looks for at least one new event, not an absolute
        // count.
        int before = queued();
        container.getAnalyticsTracker().trackScreen("genres");
        AnalyticsEvents.trackPlaybackEvent("play_start", "movie", "102", 0, "720p", null);
        // The await result is not checked here; each test's own assertions on queued() catch a
        // recording that never arrived.
        SignedInBackend.await(() -> queued() >= before + 1, 5_000);
    }

    @Test
    public void recordedEventsAreUploadedByTheWorker() throws Exception {
        recordScreenAndPlayback();
        assertTrue(queued() > 0);
        assertEquals(Result.success(), PushMessagingServiceTest.runWorker(UploadWorker.class));
        assertEquals(0, queued());
        // The server's received log is the failure message, and must not end in "events=0", which
        // would mean an empty batch was posted.
        assertTrue(server.received(), !server.received().endsWith("events=0"));
    }

    @Test
    public void unreachableServerKeepsTheBatchAndBacksOffAndSwitchedOffRecordsNothing() throws Exception {
        recordScreenAndPlayback();
        int before = queued();
        // The server is stopped after recording, so the events are already queued when the upload
        // fails.
        server.stop();
        assertEquals(Result.retry(), PushMessagingServiceTest.runWorker(UploadWorker.class));
        assertEquals(before, queued());
        assertTrue(container.getAnalyticsTracker().isUploadBackingOff());
        // Within the backoff the worker does not try again.
        assertEquals(Result.retry(), PushMessagingServiceTest.runWorker(UploadWorker.class));

        // A config with enabled false, parsed with Gson, is applied through AnalyticsSettings
        // without going through the server.
        AnalyticsConfigDto off = new com.google.gson.Gson().fromJson("{\"enabled\":false}", AnalyticsConfigDto.class);
        AnalyticsSettings.applySettings(container.getPreferenceStore(), off);
        container.getAnalyticsTracker().trackScreen("home");
        AnalyticsEvents.trackPlaybackEvent("play_start", "movie", "102", 0, "720p", null);
        // Both events tracked after switching off must not stay in the queue, and the queued batch
        // must go too, so the count must reach zero.
        assertTrue("switching analytics off purges the queue", SignedInBackend.await(() -> queued() == 0, 5_000));
    }
}
