package com.zenledor.android.core.network.domains;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.network.KnownHostsStore;
import app.network.UrlRewriter;
import app.settings2.PreferenceStore;
import app.util.Clock;

import com.zenledor.android.network.apis.DomainApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Picks working API domains from the signed envelope, the sticky choice, the device-provided
 * host, the bundled fallback list and the stored domain, and probes them through
 * {@link DomainFetcher}. The envelope is refreshed at most daily in the background, and
 * forced (at most every 10 minutes) after a switch to another domain.
 */
public class DomainManager implements UrlRewriter {

    /** Creates a new {@link DomainFetcher} for each probing round. */
    @FunctionalInterface
    public interface FetcherFactory {
        /**
         * Called once per probing round, so each round gets its own DomainFetcher and cancelling
         * one round never touches another.
         */
        @NonNull
        DomainFetcher create();
    }

    public interface DomainCallback {
        void onDomain(@NonNull String host);

        void onComplete();
    }

    private final PreferenceStore store;
    private final EnvelopeHolder envelopeHolder;
    private final KnownHostsStore domainRegistry;
    private final FetcherFactory fetcherFactory;
    private final DomainBootstrapFetcher signatureDecoder;
    private final SignedEnvelopeDecoder envelopeKey;
    private final DeviceIdProvider deviceIdProvider;
    private final DomainStore domainStore;
    private final List<String> fallbackDomains;
    private final ApiProvider apiProvider;
    private final Clock clock;
    private final Executor executor;

    /**
     * Zero means no failed round is recorded. resetDomain clears it, which lifts the 60 s
     * suppression in resolveAlternate at once.
     */
    private volatile long lastFailedMs;
    private final Random random = new Random();
    /**
     * Only fetchDomains sets this, under the instance lock. The fetchers created in
     * resolveAlternate and requestDomains are never stored here, so closeFetcher cannot cancel
     * them.
     */
    private DomainFetcher fetcher;

    // Serializes concurrent retries to one round of server requests; all callers share the latch.
    private final Object latchLock = new Object();
    /**
     * Non-null exactly while a resolveAlternate round is in flight; read and written only under
     * latchLock.
     */
    @Nullable private CountDownLatch fetchLatch;

    // Guards the throttle check-and-write in forceRefresh so concurrent callers trigger one fetch.
    private final Object forcedLock = new Object();

    private static final long REFRESH_MINIMUM_MILLIS = 86_400_000L; // 1 day
    private static final String KEY_STICKY = "sticky_domain";
    private static final String KEY_LIST_FETCHED = "domain_list_fetched_ms";
    private static final String KEY_LIST_FORCED = "domain_list_forced_ms";
    private static final long FORCE_REFRESH_MINIMUM_MILLIS = 600_000L; // 10 min

    /**
     * Returns a copy of the tiered domain list without the entries that cannot be parsed or
     * whose scheme, host and port match {@code blocked}. Sub-lists that become empty are
     * retained so that tier boundaries are preserved.
     */
    private List<List<String>> filterServerListExcluding(@NonNull HttpUrl blocked) {
        List<List<String>> result = new ArrayList<>();
        // loadDomains also updates the sticky pick and registers known hosts, so filtering has
        // those side effects too.
        for (List<String> tier : loadDomains()) {
            List<String> filtered = new ArrayList<>();
            for (String url : tier) {
                HttpUrl su = HttpUrl.parse(url);
                if (su != null && !sameEnvelopeKey(su, blocked)) {
                    filtered.add(url);
                }
            }
            result.add(filtered);
        }
        return result;
    }

    private void resetDomain(@NonNull String host) {
        // Written before the domain is stored, so a caller that sees the new domain also sees the
        // suppression lifted.
        lastFailedMs = 0;
        domainStore.store(host);
        domainRegistry.addHost(host);
    }

    private void resetDomainAndRefresh(@NonNull String host) {
        resetDomain(host);
        // forceRefresh ends in a blocking Retrofit call, so it is handed to the executor instead
        // of running on the thread that found the new domain.
        executor.execute(this::forceRefresh);
    }

    private void fetchDomainList(long now) {
        DomainApi api = apiProvider.getApi();
        if (api == null) return;
        try {
            // Synchronous call that blocks the current thread until the response arrives or fails.
            Response<ResponseBody> response = api.list().execute();
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                envelopeHolder.updateEnvelope(body.string());
                // Stamped on any successful response, even when updateEnvelope rejects the body as
                // not newer, so an unchanged envelope still postpones the next daily fetch.
                store.putLong(KEY_LIST_FETCHED, now);
            }
        } catch (Exception ignored) {
            // Leave the stored timestamp unchanged so the next caller retries.
        }
    }

    private void requestDomains() {
        // The result is only stored. On no response nothing is retried and lastFailedMs is left as
        // it was.
        fetcherFactory.create().fetchFromServers(loadDomains(), new DomainFetcher.FetchListener() {
            @Override
            public void onNoServers() {
                // Nothing to do when no server responds.
            }

            @Override
            public void onServerResult(@NonNull String host, boolean ipLimited) {
                resetDomain(host);
            }
        });
    }

    // Only clears the slot if it still holds this latch, so a new round that started
    // while this one was finishing is not accidentally clobbered.
    private void releaseLatch(@NonNull CountDownLatch latch) {
        synchronized (latchLock) {
            // The slot is cleared before countDown. lastFailedMs is already written by then, so a
            // caller that finds the slot empty also sees the failure time.
            if (fetchLatch == latch) fetchLatch = null;
        }
        latch.countDown();
    }

    // Whether both URLs agree in the parts that identify a server.
    static boolean sameEnvelopeKey(@NonNull HttpUrl first, @NonNull HttpUrl second) {
        return first.scheme().equals(second.scheme()) && first.host().equals(second.host()) && first.port() == second.port();
    }

    /**
     * Resolves a replacement for {@code dead}. Returns the stored domain if it differs from
     * {@code dead}. Otherwise one caller probes the domain list without {@code dead} while
     * other callers wait on the same round, up to {@code timeoutMillis}. If no server
     * responds and a newer verified envelope can be stored, the list is probed once more.
     * After a failed round, new rounds are suppressed for 60 s.
     */
    @Override
    public @Nullable HttpUrl resolveAlternate(@NonNull HttpUrl dead, long timeoutMillis) {
        // The whole check-and-set lives in one synchronized block so the first caller
        // becomes the leader before any follower can evaluate.
        final boolean isLeader;
        final CountDownLatch latch;
        synchronized (latchLock) {
            // Checked under the lock, so a caller that arrives after another round already stored
            // a new domain returns at once without probing.
            String storedDomain = domainStore.get();
            HttpUrl stored = storedDomain != null ? HttpUrl.parse(storedDomain) : null;
            if (stored != null && !sameEnvelopeKey(stored, dead)) {
                return stored; // the stored domain already differs from the dead one
            }
            // After a failed round, suppress new rounds for 60 s. requestDomains() and
            // fetchDomains() are unaffected.
            if (fetchLatch == null && lastFailedMs > 0 && clock.now() - lastFailedMs < 60_000L) {
                return null;
            }
            // The first caller starts a round; later callers wait on its latch.
            isLeader = fetchLatch == null;
            // Only the caller that finds the slot empty becomes leader. Every other caller reuses
            // the same latch object.
            if (isLeader) fetchLatch = new CountDownLatch(1);
            latch = fetchLatch;
        }

        if (isLeader) {
            DomainFetcher.FetchListener listener = new DomainFetcher.FetchListener() {
                // Runs on the executor: when a newer verified envelope was stored, probes once
                // more without the dead host; otherwise records the failure.
                private void resolveTiered() {
                    if (verifyStoredEnvelope()) {
                        // Second attempt on the list loaded again from the newly stored envelope,
                        // still without the dead host.
                        fetcherFactory.create().fetchFromServers(
                                filterServerListExcluding(dead),
                                new DomainFetcher.FetchListener() {
                                    @Override public void onNoServers() {
                                        lastFailedMs = clock.now();
                                        releaseLatch(latch);
                                    }
                                    @Override public void onServerResult(@NonNull String host, boolean ipLimited) {
                                        resetDomainAndRefresh(host);
                                        releaseLatch(latch);
                                    }
                                });
                    } else {
                        lastFailedMs = clock.now();
                        releaseLatch(latch);
                    }
                }

                @Override
                public void onNoServers() {
                    // Moved onto the executor so the envelope fetch in verifyStoredEnvelope does
                    // not run on the thread that delivered the fetch result.
                    executor.execute(() -> resolveTiered());
                }

                @Override
                public void onServerResult(@NonNull String host, boolean ipLimited) {
                    // The host is stored before the latch is released. Waiters then read
                    // domainStore after waking and find the new host.
                    resetDomainAndRefresh(host);
                    releaseLatch(latch);
                }
            };
            fetcherFactory.create().fetchFromServers(filterServerListExcluding(dead), listener);
        }

        // Leader and followers wait until the round finishes or the timeout passes.
        try {
            // The await result is ignored. On timeout the round keeps running in the background,
            // and this caller answers from whatever is stored now.
            latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The stored domain is still checked
            // below.
            Thread.currentThread().interrupt();
        }
        String resultDomain = domainStore.get();
        HttpUrl result = resultDomain != null ? HttpUrl.parse(resultDomain) : null;
        // Null whenever the store is empty, unparseable, or still points at the dead server.
        return result != null && !sameEnvelopeKey(result, dead) ? result : null;
    }

    /**
     * Pulls a fresh signed envelope, verifies its signature locally, and updates the
     * stored envelope only if its issued_at is newer. Returns whether a newer verified
     * envelope was stored. Unsigned or tampered payloads are rejected by decode().
     */
    boolean verifyStoredEnvelope() {
        // Without both the bootstrap fetcher and the decoder, no second probing round ever
        // happens.
        if (signatureDecoder == null || envelopeKey == null) return false;
        String json = signatureDecoder.fetchBest(envelopeKey);
        return json != null && envelopeHolder.updateEnvelope(json);
    }

    /** Cancels any in-flight server fetch. */
    public synchronized void closeFetcher() {
        if (fetcher != null) {
            fetcher.cancel();
            fetcher = null;
        }
    }

    /** Returns all candidate domains with the tiers flattened into one list. */
    public synchronized @NonNull List<String> getAllDomains() {
        List<String> all = new ArrayList<>();
        for (List<String> tier : loadDomains()) {
            all.addAll(tier);
        }
        return all;
    }

    /** Loads the domain list so the sticky choice and the known hosts are set up. */
    public void prefetchDomains() {
        getAllDomains();
    }

    /**
     * Probes the domain list in the background and stores the first working host.
     * Safe to call from the main thread — the work runs on {@link #executor}.
     */
    public void refreshAsync() {
        executor.execute(this::requestDomains);
    }

    /** Refreshes the domain list only when it is older than 24 hours. */
    public void refreshIfStale() {
        long now = clock.now();
        long lastFetch = store.getLong(KEY_LIST_FETCHED);
        // Zero means the list was never fetched. Example: last fetch at 1_000 ms, now 86_400_999
        // ms; the gap of 86_399_999 is under one day, so nothing happens.
        if (lastFetch > 0 && now - lastFetch < REFRESH_MINIMUM_MILLIS) {
            return;
        }
        // Runs the blocking fetch on the calling thread.
        fetchDomainList(now);
    }

    /**
     * Refreshes the domain list unless a forced refresh ran in the last 10 minutes.
     * Concurrent callers collapse to one fetch.
     */
    public void forceRefresh() {
        long now = clock.now();
        synchronized (forcedLock) {
            long lastForced = store.getLong(KEY_LIST_FORCED);
            if (lastForced > 0 && now - lastForced < FORCE_REFRESH_MINIMUM_MILLIS) {
                return;
            }
            // Without an API the throttle stamp is not written, so the next call can still try.
            if (apiProvider.getApi() == null) return;
            // Stamped before fetching. A fetch that then fails still blocks forced refreshes for
            // 10 minutes.
            store.putLong(KEY_LIST_FORCED, now);
        }
        fetchDomainList(now);
    }

    /**
     * Reports the first working domain to {@code callback}, or calls onComplete when none
     * responds. When no server responds, the list is probed once more after a newer
     * verified envelope was stored.
     */
    public void fetchDomains(@NonNull DomainCallback callback) {
        // Created outside the lock. Only the swap with the previous fetcher is synchronized.
        DomainFetcher newFetcher = fetcherFactory.create();
        synchronized (this) {
            // Cancels the previous race, so its listener is not called any more.
            closeFetcher();
            fetcher = newFetcher;
        }
        newFetcher.fetchFromServers(loadDomains(), new DomainFetcher.FetchListener() {
            // Runs on the executor, not on an OkHttp thread.
            private void retryTiered(@NonNull DomainFetcher fallbackFetcher) {
                // Retry only when a newer verified envelope was stored.
                if (verifyStoredEnvelope()) {
                    fallbackFetcher.fetchFromServers(loadDomains(), new DomainFetcher.FetchListener() {
                        @Override public void onNoServers() {
                            callback.onComplete();
                        }
                        @Override public void onServerResult(@NonNull String host, boolean ipLimited) {
                            // Only a host found on the retry forces an envelope refresh. A
                            // first-round success refreshes the envelope only when it is stale.
                            resetDomainAndRefresh(host);
                            callback.onDomain(host);
                        }
                    });
                } else {
                    callback.onComplete();
                }
            }

            // Fetches and stores a newer signed envelope, if there is one.
            private void refreshAfterTier() {
                verifyStoredEnvelope();
            }

            @Override
            public void onNoServers() {
                executor.execute(() -> retryTiered(newFetcher));
            }

            @Override
            public void onServerResult(@NonNull String host, boolean ipLimited) {
                resetDomain(host);
                callback.onDomain(host);
                // Refresh the envelope in the background when it is missing or older than its TTL.
                if (envelopeHolder.isStale(clock.now() / 1000)) {
                    // clock.now() is divided by 1000 because issuedAt is compared in seconds.
                    executor.execute(this::refreshAfterTier);
                }
            }
        });
    }

    /**
     * Builds the tiered candidate list from the envelope, the sticky pick, the
     * device-provided host, the fallback list and the stored domain. Updates the sticky
     * domain and registers the known hosts along the way.
     */
    public synchronized @NonNull List<List<String>> loadDomains() {
        DomainEnvelope envelope = envelopeHolder.getEnvelope();
        String winner;
        if (envelope != null) {
            // The pick is limited to the active pool and takes the stored sticky value into
            // account, using the shared Random.
            winner = DomainUtils.pick(envelope.getActiveDomains(), store.getString(KEY_STICKY), random);
            // Writes only on change, so a repeated pick costs no preference write.
            if (winner != null && !winner.equals(store.getString(KEY_STICKY))) {
                store.putString(KEY_STICKY, winner);
            }
            // Register every envelope domain as a known host.
            for (String raw : envelope.domains) {
                domainRegistry.addHost(raw);
            }
        } else {
            winner = null;
        }

        String mobile = deviceIdProvider.getDeviceId();
        domainRegistry.addHost(mobile);
        // The returned tiers drive probing order. The first tier is probed in parallel before the
        // rest.
        return DomainUtils.partition(mobile, envelope, winner, fallbackDomains, domainStore.get());
    }

    /** Persists the active domain. */
    public interface DomainStore {
        void store(@Nullable String domain);

        @Nullable String get();
    }

    /** Supplies a host that is registered as known and added to the candidate list. */
    public interface DeviceIdProvider {
        @Nullable String getDeviceId();
    }

    /** Supplies the Retrofit {@link DomainApi}, or {@code null} if not yet initialized. */
    public interface ApiProvider {
        @Nullable DomainApi getApi();
    }

    public DomainManager(
            @NonNull PreferenceStore store,
            @NonNull EnvelopeHolder envelopeHolder,
            @NonNull KnownHostsStore domainRegistry,
            @NonNull FetcherFactory fetcherFactory,
            @Nullable DomainBootstrapFetcher signatureDecoder,
            @Nullable SignedEnvelopeDecoder envelopeKey,
            @NonNull DeviceIdProvider deviceIdProvider,
            @NonNull DomainStore domainStore,
            @NonNull List<String> fallbackDomains,
            @NonNull ApiProvider apiProvider,
            @NonNull Clock clock,
            @NonNull Executor executor
    ) {
        this.store = store;
        this.envelopeHolder = envelopeHolder;
        this.domainRegistry = domainRegistry;
        this.fetcherFactory = fetcherFactory;
        this.signatureDecoder = signatureDecoder;
        this.envelopeKey = envelopeKey;
        this.deviceIdProvider = deviceIdProvider;
        this.domainStore = domainStore;
        // Copied, so later changes to the caller's list do not alter the candidates.
        this.fallbackDomains = new ArrayList<>(fallbackDomains);
        this.apiProvider = apiProvider;
        this.clock = clock;
        this.executor = executor;

        // Register the fallback domains as known hosts.
        for (String raw : fallbackDomains) {
            domainRegistry.addHost(raw);
        }
    }
}
