package app.network;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import app.util.Clock;

import com.zenledor.android.core.network.domains.DomainReporter;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * On a connect, DNS or TLS failure, retries the request on an alternate API base and reports the
 * kind of failure. Hosts that answer although their DNS was found poisoned are also reported, at
 * most once per hour each.
 */
public class DnsFailoverInterceptor implements Interceptor {

    /**
     * Only remember this many hosts for report rate-limiting, so a wide fan-out cannot grow this unbounded.
     */
    private static final int MAX_TRACKED_REPORT_HOSTS = 200;
    private final UrlRewriter alternateResolver;
    private final DomainReporter reporter;
    private final StringSupplier networkType;
    private final HostFilter hostFilter;
    private final Clock clock;

    /**
     * Recent report timestamps per host (LRU), so a host is reported at most once per hour.
     */
    private final Map recentReports = new LinkedHashMap<String, Long>(16, 0.75f, true) {
        // Access order (the true argument) lets get refresh a host, so eviction beyond 200 drops
        // the least recently looked-up host.
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > MAX_TRACKED_REPORT_HOSTS;
        }
    };

    /**
     * @param networkType current network classification for report enrichment.
     * @param clock       source of the current time, used to rate-limit reports.
     */
    public DnsFailoverInterceptor(UrlRewriter alternateResolver, DomainReporter reporter, StringSupplier networkType, HostFilter hostFilter, Clock clock) {
        this.alternateResolver = alternateResolver;
        this.reporter = reporter;
        this.networkType = networkType;
        this.hostFilter = hostFilter;
        this.clock = clock;
    }

    /**
     * Reduces a request url to its API base: the path up to the slash before {@code api/v1/} (or the
     * root), without query or fragment.
     */
    static HttpUrl toBaseUrl(HttpUrl url) {
        // Example: "/x/api/v1/movies" gives "/x/"; a path without "/api/v1/" gives "/".
        String str = url.encodedPath();
        int apiIndex = str.indexOf("/api/v1/");
        String basePath = apiIndex >= 0 ? str.substring(0, apiIndex + 1) : "/";
        return url.newBuilder().encodedPath(basePath).query(null).fragment(null).build();
    }

    /**
     * Rebases {@code url} (whose api base is {@code base}) onto {@code alternate}, preserving the path.
     */
    static HttpUrl rebaseUrl(HttpUrl url, HttpUrl base, HttpUrl alternate) {
        // Starts at the base's trailing slash: base "/x/" and path "/x/api/v1/m" give "/api/v1/m".
        String apiPath = url.encodedPath().substring(base.encodedPath().length() - 1);
        // The alternate's trailing slash is dropped so joining does not double it: "/y/" gives
        // "/y/api/v1/m".
        String alternatePath = alternate.encodedPath().endsWith("/") ? alternate.encodedPath().substring(0, alternate.encodedPath().length() - 1) : alternate.encodedPath();
        // Query and fragment of the original url carry over.
        return url.newBuilder().scheme(alternate.scheme()).host(alternate.host()).port(alternate.port()).encodedPath(alternatePath + apiPath).build();
    }

    /**
     * Resolves {@code host} through the system resolver; null for IP literals or when resolving fails.
     */
    private static java.net.InetAddress resolveAddress(String host) {
        // A colon marks an IPv6 literal and digits with dots an IPv4 literal; neither is looked
        // up.
        if (host.contains(":") || host.matches("[0-9.]+")) {
            return null;
        }
        try {
            // A blocking lookup on the calling thread, done only after a failure.
            return InetAddress.getByName(host);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reports a host that answered, if the host filter (the app's poisoned-DNS record) accepts it;
     * rate-limited to once per hour per host.
     */
    private void reportPoisoned(String host) {
        try {
            if (!hostFilter.shouldReport(host)) return;
            long nowMillis = clock.now();
            // Synchronized because concurrent calls share the map and get reorders it.
            synchronized (recentReports) {
                Long lastMillis = (Long) recentReports.get(host);
                // One hour: 60 * 60 * 1000 = 3,600,000 ms.
                if (lastMillis != null && (nowMillis - lastMillis) < 60L * 60 * 1000) {
                    return;
                }
                recentReports.put(host, nowMillis);
            }
            // Enqueued outside the lock so a slow reporter does not block other requests' checks.
            reporter.enqueue(host, "dns_poisoned", null, networkType.get());
        } catch (RuntimeException ignored) {
            // Instrumentation must never disrupt the user's request path.
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        try {
            Response response = chain.proceed(original);
            // Reported only after proceed returned a response.
            reportPoisoned(original.url().host());
            return response;
        } catch (IOException e) {
            // A canceled call also surfaces as an IOException; rethrow it instead of failing over.
            if (chain.call().isCanceled()) {
                throw e;
            }
            String host = original.url().host();
            // The looked-up address lets the classifier spot resolution to a private address.
            String kind = NetworkErrorClassifier.classify(e, resolveAddress(host));
            if (kind == null) throw e; // not a network/DNS problem worth failing over for

            // Find an alternate base, move the api path onto it, and retry.
            HttpUrl oldBase = toBaseUrl(original.url());
            HttpUrl fresh = alternateResolver.resolveAlternate(oldBase, 8000L);
            // With no alternate, or the same base again, the original failure is rethrown.
            if (fresh == null || fresh.equals(oldBase)) throw e;

            // The failure kind is reported for the original host before the retry.
            reporter.enqueue(host, kind, null, networkType.get());
            // Only one failover per call: an exception from this retry propagates unchanged.
            Response retried = chain.proceed(original.newBuilder().url(rebaseUrl(original.url(), oldBase, fresh)).build());
            reportPoisoned(fresh.host()); // the alternate we were failed over to answered fine
            return retried;
        }
    }

    /**
     * Decides whether a host is worth reporting.
     */
    public interface HostFilter {
        boolean shouldReport(String host);
    }

    public interface StringSupplier {
        String get();
    }
}
