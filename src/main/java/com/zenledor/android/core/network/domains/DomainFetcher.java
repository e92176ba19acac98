package com.zenledor.android.core.network.domains;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Checks domain health by requesting {@code host + baseUrl} on each server with an
 * {@code API-KEY} header. {@code status: "success"} confirms the domain works, and
 * {@code ip_limit: "true"} is reported along with it (always false when status is not
 * success). Requests are asynchronous; results are delivered on the injected {@link Executor}.
 */
public class DomainFetcher {
    private final OkHttpClient client;
    private final String baseUrl;
    private final String apiKey;
    private final Executor executor;
    private final long tierDelayMillis;
    private final long windowDelayMillis;

    @Nullable private Race currentRace;

    // The first tier is probed in parallel; the remaining hosts are launched after the tier
    // delay, or at once when every first-tier host has answered without a success.
    //
    // The lowest-index working host wins as soon as every host before it has failed.
    // Otherwise the first success opens a response window; when it ends, the lowest-index
    // working host is reported.
    //
    // Calls are stored so cancel() can stop in-flight OkHttp requests; without that, canceling
    // the race would only stop callbacks and leave hosts waiting out their check timeout.
    private final class Race {
        final List<String> hosts;
        final int tierSize;
        final FetchListener callback;
        /**
         * Per-host state: 0 while waiting, 1 when it answered success, 2 when it failed. hostDone
         * marks hosts whose request has been launched.
         */
        final int[] hostStates;
        final boolean[] hostSuccess;
        final boolean[] hostDone;
        final List<Call> calls = new ArrayList<>();

        @Nullable Timer tierTimer;
        @Nullable Timer windowTimer;
        boolean started;
        boolean cancelled;

        Race(List<String> hosts, int tierSize, FetchListener callback) {
            this.hosts = hosts;
            this.tierSize = tierSize;
            this.callback = callback;
            this.hostStates = new int[hosts.size()];
            this.hostSuccess = new boolean[hosts.size()];
            this.hostDone = new boolean[hosts.size()];
        }

        // Returns the lowest-index ready host, or -1 if none.
        private int findReadyIndex() {
            for (int i = 0; i < hostStates.length; i++) {
                if (hostStates[i] == 1) return i;
            }
            return -1;
        }

        // True when every launched host has answered.
        private boolean isTierDone() {
            for (int i = 0; i < hostStates.length; i++) {
                if (hostDone[i] && hostStates[i] == 0) return false;
            }
            return true;
        }

        // True if every host in [0, count) has failed.
        private boolean allPrefixFailed(int count) {
            for (int i = 0; i < count; i++) {
                if (hostStates[i] != 2) return false;
            }
            return true;
        }

        private void cancelTierTimer() {
            if (tierTimer != null) {
                tierTimer.cancel();
                tierTimer = null;
            }
        }

        private void cancelTimers() {
            cancelTierTimer();
            if (windowTimer != null) {
                windowTimer.cancel();
                windowTimer = null;
            }
        }

        synchronized void startTiered() {
            // An empty first tier, or a first tier holding every host, launches everything at once
            // with no tier timer.
            if (tierSize == 0 || tierSize == hosts.size()) {
                started = true;
                launchRequests(0, hosts.size());
                return;
            }
            tierTimer = new Timer("server-tier", true);
            tierTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Does nothing once any host is ready, so after the first success no
                    // later-tier host is launched.
                    synchronized (Race.this) {
                        if (cancelled || started || findReadyIndex() >= 0) return;
                        startAll();
                    }
                }
            }, tierDelayMillis);
            launchRequests(0, tierSize);
        }

        private void startAll() {
            started = true;
            cancelTierTimer();
            launchRequests(tierSize, hosts.size());
        }

        private void launchRequests(int from, int to) {
            // Every host in the range is marked launched before any request goes out. A
            // synchronous failure of an invalid URL then still counts the later hosts as pending,
            // instead of ending the race early.
            for (int i = from; i < to; i++) hostDone[i] = true;
            for (int i = from; i < to; i++) {
                // An earlier invalid URL can already have ended the race through onHostResult.
                if (cancelled) return;
                Request request;
                try {
                    request = new Request.Builder()
                            .url(hosts.get(i) + baseUrl)
                            .header("API-KEY", apiKey)
                            .get().build();
                } catch (IllegalArgumentException e) {
                    // Invalid URL: count the host as failed.
                    onHostResult(i, 2, false);
                    continue;
                }
                Call call = client.newCall(request);
                calls.add(call);
                int index = i;
                FirebasePerfOkHttpClient.enqueue(call, new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        onHostResult(index, 2, false);
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) {
                        boolean[] parsed = parseCheckResponse(response);
                        // The third argument is the ip_limit flag from parseCheckResponse, stored
                        // in hostSuccess and reported as ipLimit.
                        onHostResult(index, parsed[0] ? 1 : 2, parsed[1]);
                    }
                });
            }
        }

        // Called after an HTTP call completes; takes the same lock as the timer callbacks so the flag stays consistent.
        synchronized void onHostResult(int hostIndex, int state, boolean success) {
            // Results that arrive after deliver or cancelAll are dropped, so the listener is
            // called once per race.
            if (cancelled) return;
            // Whether this is the first success so far.
            boolean opensWindow = state == 1 && findReadyIndex() < 0;
            // opensWindow is computed before this write, so it is true only for the first success
            // of the race.
            hostStates[hostIndex] = state;
            hostSuccess[hostIndex] = success;
            if (opensWindow) cancelTierTimer();
            // Example: B answers success while A is still waiting, which opens the window; when A
            // then fails, B is delivered at once.
            int ready = findReadyIndex();
            // A ready host whose predecessors have all failed is delivered at once.
            if (ready < 0 || !allPrefixFailed(ready)) {
                if (!isTierDone()) {
                    // First success → give the other hosts the response window; a later success doesn't extend it.
                    if (opensWindow && windowTimer == null) {
                        windowTimer = new Timer("server-window", true);
                        windowTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (Race.this) {
                                    if (!cancelled) deliver(findReadyIndex());
                                }
                            }
                        }, windowDelayMillis);
                    }
                    return;
                }
                // Every launched host failed → launch the remaining hosts immediately.
                if (ready < 0 && !started) {
                    // Only reached when nothing succeeded and the tier timer has not launched the
                    // rest yet.
                    startAll();
                    return;
                }
            }
            // A negative value here means every launched host failed after all tiers started, and
            // it becomes onNoServers.
            deliver(ready);
        }

        // Ends the race and reports the host at readyIndex, or onNoServers when it is negative, on the executor.
        private void deliver(int readyIndex) {
            // Setting cancelled makes late callbacks and timers no-ops, so exactly one outcome is
            // reported.
            cancelled = true;
            cancelTimers();
            if (readyIndex < 0) {
                // Listeners always run on the executor, never on an OkHttp or timer thread.
                executor.execute(callback::onNoServers);
            } else {
                String host = hosts.get(readyIndex);
                boolean ipLimit = hostSuccess[readyIndex];
                executor.execute(() -> callback.onServerResult(host, ipLimit));
            }
        }

        // Cancels in-flight calls; the cancelled flag discards results that still arrive.
        synchronized void cancelAll() {
            cancelled = true;
            cancelTimers();
            for (Call call : calls) call.cancel();
            calls.clear();
        }
    }

    // Returns [success, ipLimit]. ipLimit is forced false on failure.
    static boolean[] parseCheckResponse(Response response) {
        // try-with-resources closes the body on every path, including parse failures.
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) return new boolean[]{false, false};
            JsonObject json = JsonParser.parseString(body.string()).getAsJsonObject();
            boolean ok = "success".equals(stringOrEmpty(json.get("status")));
            // ip_limit counts only when status is success. Gson returns "true" for both a JSON
            // boolean true and the string "true".
            return new boolean[]{ok, ok && "true".equals(stringOrEmpty(json.get("ip_limit")))};
        } catch (Exception ignored) {
            return new boolean[]{false, false};
        }
    }

    private static String stringOrEmpty(@Nullable JsonElement element) {
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    public interface FetchListener {
        void onServerResult(@NonNull String host, boolean ipLimit);
        void onNoServers();
    }

    public DomainFetcher(OkHttpClient baseClient, String baseUrl, String apiKey, Executor executor) {
        // With this argument order the response window is 2000 ms and the tier delay is 3000 ms.
        this(baseClient, baseUrl, apiKey, executor, 2000L, 3000L);
    }

    public DomainFetcher(OkHttpClient baseClient, String baseUrl, String apiKey, Executor executor,
            long windowDelayMillis, long tierDelayMillis) {
        this.client = baseClient.newBuilder()
                .connectTimeout(5L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .build();
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.executor = executor;
        this.windowDelayMillis = windowDelayMillis;
        this.tierDelayMillis = tierDelayMillis;
    }

    /** Cancels the in-flight race, if any, including its timers. */
    public synchronized void cancel() {
        if (currentRace != null) {
            currentRace.cancelAll();
            currentRace = null;
        }
    }

    /**
     * Probes the hosts of all tiers, the first tier first, and reports one working host
     * or {@code onNoServers} through {@code callback}. A new fetch cancels the previous one.
     */
    public synchronized void fetchFromServers(List<List<String>> hostsByTier, FetchListener callback) {
        // Only one race runs per fetcher. Starting a new one cancels the calls and timers of the
        // previous race.
        cancel();
        // Only the first tier is kept apart; every later tier is flattened into one group launched
        // together.
        List<String> tier0 = hostsByTier.isEmpty() ? Collections.emptyList() : hostsByTier.get(0);
        List<String> all = new ArrayList<>(tier0);
        for (int i = 1; i < hostsByTier.size(); i++) {
            all.addAll(hostsByTier.get(i));
        }
        if (all.isEmpty()) {
            // An empty list still answers asynchronously on the executor, never inline on the
            // caller's thread.
            executor.execute(callback::onNoServers);
            return;
        }
        currentRace = new Race(all, tier0.size(), callback);
        currentRace.startTiered();
    }
}
