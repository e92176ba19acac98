package com.zenledor.android.feature.speedtest;

import com.zenledor.android.models.speedtest.LinkResponse;
import com.zenledor.android.models.speedtest.StartResponse;
import app.tv.handoff.HandoffMediaKeys;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

// Runs the full test on a background thread: starts the session, then for each planned server
// mints its link, probes it, and reports. It applies the 403/410 renew rule and the stop path
// (stop keeps everything measured so far). Callbacks are posted to the main executor.
public final class SpeedTestRunner {

    public interface SpeedTestListener {
        void onProgress(long serverId, int index, int total);
        void onLinkAttempt(long serverId, int attempt);
        void onServerResult(long serverId, SpeedMeasurement measurement);
        void onLinkBroken(String slug, String code);
        void onLinkRenewed(long serverId);
        void onStopped(SpeedTestResults results, String blockedReason);
        void onCompleted(SpeedTestResults results);
    }

    // The per-run results keyed by server id, copied before callbacks use them.
    public static final class SpeedTestResults {
        public final Map serverResults;
        SpeedTestResults(Map results) {
            // The run's map is snapshotted, and iteration keeps the order in which servers
            // finished.
            this.serverResults = Collections.unmodifiableMap(new LinkedHashMap(results));
        }
    }

    // The back-off wait; returns false if the token was cancelled.
    public interface Waiter {
        boolean waitUnlessCancelled(long millis, CancelToken cancelToken) throws InterruptedException;
    }

    // The link prober.
    public interface LinkProber {
        SpeedTestResult probeLink(String url, SpeedTestConfig config, CancelToken token);
    }

    // Internal abort for a run-ending error, carrying the reason passed to onStopped.
    private static final class SpeedTestAbortException extends Exception {
        final String reason;
        SpeedTestAbortException(String reason) { this.reason = reason; }
    }

    private final SpeedTestApi2 api;
    private final LinkProber prober;
    private final SpeedResultStore store;
    private final Executor backgroundExecutor; // where the run executes
    private final Executor mainExecutor;       // where callbacks are delivered
    private final Waiter waiter;
    /**
     * Volatile because cancel() may read it on another thread while start swaps it.
     */
    private volatile CancelToken currentToken = new CancelToken();

    public SpeedTestRunner(SpeedTestApi2 api, LinkProber prober, SpeedResultStore store,
                           Executor backgroundExecutor, Executor mainExecutor, Waiter waiter) {
        this.api = api;
        this.prober = prober;
        this.store = store;
        this.backgroundExecutor = backgroundExecutor;
        this.mainExecutor = mainExecutor;
        this.waiter = waiter;
    }

    // Starts a run for the request on the background executor with a fresh cancel token.
    public void start(final SpeedTestRequest request, final SpeedTestConfig config,
                      final SpeedTestListener listener) {
        // Each run keeps its own token. cancel() reaches only the most recently started run.
        final CancelToken token = currentToken = new CancelToken();
        backgroundExecutor.execute(() -> runInBackground(request, config, listener, token));
    }

    // ---- orchestration (runs on background thread) ----

    private void runInBackground(SpeedTestRequest request, SpeedTestConfig config,
                                  SpeedTestListener listener, CancelToken token) {
        LinkedHashMap results = new LinkedHashMap();
        try {
            store.pruneAll();
            StartResponse start = startSession(request);
            // Progress is 1-based: the first server reports 1 of total.
            final int total = request.servers.size();
            int linksUsed = 0; // renewals so far in this run, at most 3

            int index = 0;
            for (Object item : request.servers.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                // Cancellation is checked before each server. A stop in the middle of a server is
                // handled inside probeServer.
                if (token.isCancelled()) break;
                Long key = (Long) entry.getKey();
                long serverId = key;
                index += 1;

                // On a refresh, drop the server's stored result and its cached link records.
                if (request.includeAll) {
                    // Records are cleared just before each server is tested. Servers not reached
                    // after a stop keep their old results.
                    store.removeServers(Collections.singletonList(key));
                    store.removeLinks((List) entry.getValue());
                }

                final int position = index;
                postToCallback(() -> notifyProgress(listener, serverId, position, total));

                // The renewal count is carried across servers, so the cap of 3 applies to the
                // whole run.
                linksUsed = probeServer(start.token, serverId, config, token, linksUsed, results, listener);
            }
        } catch (SpeedTestAbortException abort) {
            // Aborted runs deliver what was measured so far, together with the reason, and never
            // upload top servers.
            SpeedTestResults partial = new SpeedTestResults(results);
            postToCallback(() -> deliverAborted(listener, partial, abort));
            return;
        }

        SpeedTestResults finalResults = new SpeedTestResults(results);
        // A stop reports a null reason. Only a completed run uploads top servers.
        if (token.isCancelled()) {
            postToCallback(() -> deliverStopped(listener, finalResults));
        } else {
            submitTopServers(request, results);
            postToCallback(() -> deliverCompleted(listener, finalResults));
        }
    }

    // Drives one server: mint and probe its link; on a 403/410 of a renewable link, renew it once
    // and re-probe. A broken link makes it ask for another link. Returns the updated renewal count.
    private int probeServer(String token, long serverId, SpeedTestConfig config, CancelToken cancelToken, int linksUsed,
                            Map results, SpeedTestListener listener) throws SpeedTestAbortException {
        // Scoped to this server, so each slug is renewed at most once here.
        Set renewedOnce = new HashSet(); // slugs already renewed for this server
        while (!cancelToken.isCancelled()) {
            LinkResponse link = requestLink(token, serverId, null, cancelToken);
            // A null also covers a cancelled back-off wait. In that case nothing is recorded for
            // the server.
            if (link == null || link.done) break; // no link available or cancelled
            final int attempt = link.attempt;
            postToCallback(() -> deliverLinkAttempt(listener, serverId, attempt));
            SpeedTestResult result = prober.probeLink(link.url, config, cancelToken);
            // Renew a rejected renewable link once per slug, at most three renewals per run.
            if (result.type == SpeedTestResult.SpeedResultType.BROKEN_LINK && link.renewable
                    && isBlockedCode(result.reason) && linksUsed < 3
                    && renewedOnce.add(link.slug)) {
                linksUsed += 1;
                postToCallback(() -> deliverLinkRenewed(listener, serverId));
                LinkResponse renewed = requestLink(token, serverId, link.slug, cancelToken);
                if (renewed != null && !renewed.done) {
                    result = prober.probeLink(renewed.url, config, cancelToken);
                }
            }
            SpeedMeasurement measurement;
            switch (result.type) {
                case MEASURED:
                    // Only a download of at least the configured minimum size is reported as ok.
                    if (result.bytes >= config.minOkBytes) {
                        // An elapsed time of 0 is sent as null. A short download is still
                        // recorded, just not reported as ok.
                        reportResult(token, link.slug, "ok", result.durationMs > 0 ? result.durationMs : null);
                    }
                    measurement = SpeedMeasurement.measured(result.bps);
                    break;
                case BROKEN_SERVER:
                    reportResult(token, link.slug, result.reason, null);
                    measurement = SpeedMeasurement.broken(result.reason);
                    break;
                case DOWN:
                    // Not reported; the server records as untestable.
                    measurement = SpeedMeasurement.down();
                    break;
                case ABORTED:
                    // Returns with no result recorded for this server.
                    return linksUsed; // user stopped
                default: {
                    // Broken link: report it, cache it as broken, and ask for another link.
                    String slug = link.slug;
                    String code = result.reason;
                    reportResult(token, slug, code, null);
                    store.markLinkBroken(slug, code);
                    postToCallback(() -> deliverLinkBroken(listener, slug, code));
                    // Loops to mint another link. The loop ends on a null or done link, or on
                    // cancel.
                    continue;
                }
            }
            recordServerResult(serverId, measurement, results, listener);
            return linksUsed;
        }
        return linksUsed;
    }

    private void recordServerResult(long serverId, SpeedMeasurement measurement, Map results,
                                     SpeedTestListener listener) {
        store.putServerResult(serverId, measurement);
        results.put(serverId, measurement);
        postToCallback(() -> deliverServerResult(listener, serverId, measurement));
    }

    // ---- callbacks (main executor) ----

    public static void notifyProgress(SpeedTestListener listener, long serverId, int index, int total) {
        deliverProgress(listener, serverId, index, total);
    }

    private static void deliverProgress(SpeedTestListener listener, long serverId, int index, int total) {
        listener.onProgress(serverId, index, total);
    }

    private static void deliverAborted(SpeedTestListener listener, SpeedTestResults results,
                                       SpeedTestAbortException abort) {
        listener.onStopped(results, abort.reason);
    }

    private static void deliverStopped(SpeedTestListener listener, SpeedTestResults results) {
        listener.onStopped(results, null);
    }

    private static void deliverCompleted(SpeedTestListener listener, SpeedTestResults results) {
        listener.onCompleted(results);
    }

    private static void deliverServerResult(SpeedTestListener listener, long serverId, SpeedMeasurement measurement) {
        listener.onServerResult(serverId, measurement);
    }

    private static void deliverLinkAttempt(SpeedTestListener listener, long serverId, int attempt) {
        listener.onLinkAttempt(serverId, attempt);
    }

    private static void deliverLinkRenewed(SpeedTestListener listener, long serverId) {
        listener.onLinkRenewed(serverId);
    }

    private static void deliverLinkBroken(SpeedTestListener listener, String slug, String code) {
        listener.onLinkBroken(slug, code);
    }

    // ---- network calls (background thread) ----

    private StartResponse startSession(SpeedTestRequest request) throws SpeedTestAbortException {
        try {
            return api.startTest(request.host, request.ip, request.includeAll, request.servers);
        } catch (SpeedTestApi2.SpeedTestApiException e) {
            // A null code becomes the abort reason "error".
            String code = (e.code != null) ? e.code : "error";
            throw new SpeedTestAbortException(code);
        }
    }

    // 403 and 410 mark a rejected link that may be renewed.
    private static boolean isBlockedCode(String code) {
        // Codes are compared as strings, so a numeric 403 would not match.
        return "403".equals(code) || "410".equals(code);
    }

    // Calls link with one retry for a retryable error, waiting the suggested delay (capped at
    // 60s) or 2s. "links_quota" aborts the run. Null means no link or the run is stopping.
    private LinkResponse requestLink(String token, long serverId, String renewSlug, CancelToken cancelToken)
            throws SpeedTestAbortException {
        int attempt = 0;
        // At most two calls: the first attempt and one retry.
        while (attempt < 2) {
            try {
                return api.link(token, serverId, renewSlug);
            } catch (SpeedTestApi2.SpeedTestApiException e) {
                if ("links_quota".equals(e.code)) {
                    // Thrown through probeServer and the server loop to the abort path in
                    // runInBackground.
                    throw new SpeedTestAbortException(e.code); // terminal; the caller aborts the run
                }
                if (attempt == 1 || !isRetryable(e)) {
                    return null; // permanent failure or already retried
                }
                try {
                    // A suggested delay of 90,000 ms is capped to 60,000; a delay of 0 or less
                    // falls back to 2,000.
                    long delay = e.retryAfterMillis > 0 ? Math.min(e.retryAfterMillis, 60000L) : 2000L;
                    // A false result means the run was cancelled during the wait.
                    if (!waiter.waitUnlessCancelled(delay, cancelToken)) return null;
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored so code further up the thread can still see
                    // it.
                    Thread.currentThread().interrupt();
                    return null;
                }
                attempt += 1;
            }
        }
        return null;
    }

    private static boolean isRetryable(SpeedTestApi2.SpeedTestApiException e) {
        // The null check runs before startsWith, so a null code never reaches it. For example,
        // "http_503" is retryable.
        return e.retryable || e.code == null || e.retryAfterMillis > 0 || "throttled".equals(e.code)
                || e.code.startsWith("http_5");
    }

    private void postToCallback(Runnable r) {
        // Callbacks arrive in posting order only if the main executor runs its tasks in order.
        mainExecutor.execute(r);
    }

    private void reportResult(String token, String slug, String code, Long elapsedMs) {
        try {
            // A failed report does not stop the run.
            api.report(token, slug, code, elapsedMs);
        } catch (SpeedTestApi2.SpeedTestApiException ignored) {
            // best-effort
        }
    }

    // Uploads this user's top-server list after a completed run that measured at least one
    // server, if the list is not empty.
    private void submitTopServers(SpeedTestRequest request, Map results) {
        boolean anyMeasured = false;
        for (Object obj : results.values()) {
            if (((SpeedMeasurement) obj).type == SpeedMeasurement.MeasurementType.MEASURED) anyMeasured = true;
        }
        if (!anyMeasured) return;
        // The upload uses every fresh stored server, not only those measured in this run.
        List top = store.getTopServers();
        if (top.isEmpty()) return;
        String mediaKey = HandoffMediaKeys.buildMediaKey(request.host, request.ip);
        api.uploadTopServers(top, mediaKey);
    }

    // Requests a cooperative stop; the run then flushes the partial results via onStopped.
    public void cancel() {
        currentToken.cancel();
    }

}
