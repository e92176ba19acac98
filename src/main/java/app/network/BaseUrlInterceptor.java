package app.network;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Objects;

/**
 * Moves requests for remembered API hosts onto the current base url's scheme, host and port.
 */
public class BaseUrlInterceptor implements Interceptor {
    private final KnownHostsStore knownHosts;
    private final BaseUrlProvider baseUrlProvider;

    /**
     * Creates the interceptor.
     *
     * @param knownHosts      Hosts whose requests may be moved to the current base url.
     * @param baseUrlProvider Supplies the current base url at request time.
     */
    public BaseUrlInterceptor(KnownHostsStore knownHosts, BaseUrlProvider baseUrlProvider) {
        // Both arguments are checked at construction, so intercept never sees null collaborators.
        Objects.requireNonNull(knownHosts, "known hosts");
        this.knownHosts = knownHosts;
        Objects.requireNonNull(baseUrlProvider, "current base");
        this.baseUrlProvider = baseUrlProvider;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl rewritten = rewriteHost(request.url());
        // Identity comparison works because rewriteHost returns the same instance when nothing
        // changes.
        if (rewritten != request.url()) {
            // Only rebuild the request when the url changed; avoids an allocation per request.
            request = request.newBuilder().url(rewritten).build();
        }
        return chain.proceed(request);
    }

    /**
     * Returns {@code url} moved onto the current base url when its host is known and it is not
     * already there; otherwise returns it unchanged.
     */
    public HttpUrl rewriteHost(HttpUrl url) {
        // Parsed on every call so a changed base applies to the next request; an unparsable value
        // disables rewriting.
        return UrlUtils.rebaseIfKnown(url, knownHosts.getHosts(), HttpUrl.parse(baseUrlProvider.get()));
    }

    /** The current base url. */
    public String getBaseUrl() {
        return baseUrlProvider.get();
    }

    /**
     * Supplies the current base url.
     */
    public interface BaseUrlProvider {
        /**
         * Returns the absolute base url.
         */
        String get();
    }
}
