/*
 * Runs one speed test at a time for the UI and keeps the quota status. start() fetches the status
 * for a host and ip and cancels any fetch still pending. runTest() hands a request to the engine,
 * which works on a single daemon thread; each engine callback becomes a new immutable SpeedState
 * and a listener notification. When a test completes or stops, progress resets and the status is
 * fetched again with the last host and ip. stop() is final: it sets a flag that mutes every later
 * callback and shuts the executor down.
 */
package com.zenledor.android.feature.speedtest;

import app.api.SpeedTestRepository;
import retrofit2.Call;
import app.network.ApiCallback;
import app.network.LoadError;
import app.util.UiThread;

import com.zenledor.android.models.speedtest.StatusResponse;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Glue between the speed-test engine and the UI.
 *
 * This layer owns the worker thread of the engine ({@link SpeedTestRunner}),
 * keeps the quota status and the running test's progress in one place, and
 * reports every change to its listener.
 */
public final class SpeedTestController {

    /**
     * One daemon thread named "speed-test", shared with the engine, so its tasks run one after
     * another and never keep the process alive.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(SpeedTestController::newDaemonThread);
    private final SpeedTestRunner engine;
    private final SpeedResultStore store;
    private final SpeedTestRepository client;
    private final SpeedTestListener listener;

    private SpeedTestStatus2 status = SpeedTestStatus2.DISABLED;
    private SpeedState speedState = SpeedState.EMPTY;
    /**
     * The status call in flight, kept so start() and stop() can cancel it; cleared when it
     * answers.
     */
    private Call cancelable;
    /**
     * Set by stop() and never reset; after that, fail, setSpeedState and the status handler return
     * without touching state or the listener.
     */
    private boolean stopped;
    private String host = "";
    private String ip = "";

    public SpeedTestController(SpeedTestRepository client, SpeedResultStore store, SpeedProbeRunner prober,
            SpeedTestListener listener) {
        this.client = client;
        this.store = store;
        this.listener = listener;
        // The engine shares this executor, posts callbacks through UiThread and sleeps through
        // waitFor, so a cancel can cut a wait short.
        this.engine = new SpeedTestRunner(client, prober::runProbe, store, executor,
                UiThread::post, SpeedTestController::waitFor);
    }

    /**
     * Ends a run that completed (error null) or stopped: progress goes back to EMPTY, the listener
     * hears onDone and then onError, and start() runs again with the stored host and ip so the
     * status reflects the finished run.
     */
    private void fail(SpeedTestRunner.SpeedTestResults results, String error) {
        if (stopped) {
            return;
        }
        speedState = SpeedState.EMPTY;
        listener.onDone();
        listener.onError(results, error);

        // Refresh quota after a test finishes, stopped or failed.
        start(host, ip);
    }

    private static Thread newDaemonThread(Runnable task) {
        Thread thread = new Thread(task, "speed-test");
        thread.setDaemon(true);
        return thread;
    }

    private static boolean waitFor(long ms, CancelToken cancel) throws InterruptedException {
        return cancel.awaitCancel(ms);
    }

    private void setSpeedState(SpeedState newState) {
        if (stopped) {
            return;
        }
        speedState = newState;
        listener.onDone();
    }

    /** Refresh the quota status for the given host and ip. */
    public void start(String host, String ip) {
        this.host = host;
        this.ip = ip;
        // Only the newest host and ip should report, so an earlier status call still pending is
        // cancelled first.
        if (cancelable != null) {
            cancelable.cancel();
        }

        cancelable = client.fetchStatus(host, ip, new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                handleStatus((StatusResponse) response);
            }

            @Override
            public void onError(LoadError error) {
                // On error the previous status stays in place; only the call handle is cleared.
                cancelable = null;
            }

            public void handleStatus(StatusResponse status1) {
                cancelable = null;
                // The handle is cleared even after stop(), but status and listener are left alone.
                if (stopped) {
                    return;
                }

                status = SpeedTestStatus2.fromResponse(status1);
                listener.onDone();
            }
        });
    }

    /**
     * What to test right now: the links grouped by server, minus (unless
     * includeAll) links already broken or coded and links of servers already
     * measured.
     */
    public SpeedTestRequest buildRequest(List links, boolean includeAll) {
        return SpeedTestPlanner.buildRequest(host, ip, links, includeAll, store, status.brokenLinks);
    }

    public SpeedState getSpeedState() {
        return speedState;
    }

    public void stop(){
        stopped = true;
        engine.cancel();
        if (cancelable != null) {
            cancelable.cancel();
        }

        executor.shutdown();
    }

    public SpeedResultStore getStore() {
        return store;
    }

    public void runTest(SpeedTestRequest request) {
        // Ignored while a run is active or when the request has no servers.
        if (Boolean.TRUE.equals(speedState.active) || request.isEmpty()) {
            return;
        }

        // Progress shows server 0 of the request's server count before the engine reports
        // anything.
        speedState = new SpeedState(true, 0, 0, request.servers.size(), 0, false);
        listener.onDone();

        // Passes the probe setting of the current status; each engine event below is mapped to a
        // new SpeedState.
        engine.start(request, status.probe, new SpeedTestRunner.SpeedTestListener() {
            @Override
            public void onCompleted(SpeedTestRunner.SpeedTestResults results) {
                fail(results, null);
            }

            @Override
            public void onLinkAttempt(long bytes, int attemptNumber) {
                // Keeps the current server position and records which attempt on the link is
                // running; renewed goes back to false.
                setSpeedState(new SpeedState(true, bytes,
                        speedState.serverIndex, speedState.serverTotal, attemptNumber, false));
            }

            @Override
            public void onProgress(long bytes, int index, int total) {
                // New progress resets the attempt to 0 and renewed to false.
                setSpeedState(new SpeedState(true, bytes, index, total, 0, false));
            }

            @Override
            public void onStopped(SpeedTestRunner.SpeedTestResults results, String error) {
                // A stop without a message is reported as "stopped", so onError gets a non-null
                // error only for stops; completion passes null.
                fail(results, error != null ? error : "stopped");
            }

            @Override
            public void onServerResult(long serverId, SpeedMeasurement measurement) {
                // Reuses the current state just to notify the listener; the measurement itself is
                // not kept here.
                setSpeedState(speedState);
            }

            @Override
            public void onLinkRenewed(long bytes) {
                // Sets renewed so createState reports it, keeping the server position and attempt.
                setSpeedState(new SpeedState(true, bytes,
                        speedState.serverIndex, speedState.serverTotal, speedState.linkAttempt, true));
            }

            @Override
            public void onLinkBroken(String linkId, String detail) {
                setSpeedState(speedState);
            }
        });

    }

    public SpeedTestStatus2 getStatus() {
        return status;
    }

    /** Cancels the running test. */
    public void cancel() {
        engine.cancel();
    }

    /** Snapshot of the quota status, the results and the running test's progress. */
    public SpeedTestSnapshot createState(boolean includeAll) {
        // Both fields are copied first so the snapshot is built from one pair of values; bytes
        // count only while a run is active.
        SpeedTestStatus2 status = this.status;
        SpeedState state = this.speedState;

        return new SpeedTestSnapshot(
                status.subscribed,
                status.brokenLinks,
                store,
                status.tiers,
                state.active ? state.bytes : 0L,
                state.renewed,
                includeAll
        );
    }

    public interface SpeedTestListener {
        void onError(SpeedTestRunner.SpeedTestResults results, String error);
        void onDone();
    }

    /**
     * Immutable progress of the running test; EMPTY (inactive, all zero) is the state between
     * runs.
     */
    public static final class SpeedState {
        static final SpeedState EMPTY = new SpeedState(false, 0, 0, 0, 0, false);

        public final boolean active;
        public final long bytes;
        public final int serverIndex;
        public final int serverTotal;
        public final int linkAttempt;
        public final boolean renewed;

        SpeedState(boolean active, long bytes, int serverIndex, int serverTotal, int linkAttempt, boolean renewed) {
            this.active = active;
            this.bytes = bytes;
            this.serverIndex = serverIndex;
            this.serverTotal = serverTotal;
            this.linkAttempt = linkAttempt;
            this.renewed = renewed;
        }
    }
}
