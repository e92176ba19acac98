package app.network;

import okhttp3.HttpUrl;

import java.util.Set;

/**
 * Helpers for moving a url onto another base url.
 */
public abstract class UrlUtils {
    /**
     * Remaps {@code url} onto {@code base} (scheme, host and port) provided its host is in
     * {@code hosts} AND it does not already point at {@code base}.
     *
     * @param url   The request url.
     * @param hosts Hosts whose urls may be remapped.
     * @param base  Pre-parsed base url; null disables rewriting.
     * @return The rewritten URL, or {@code url} unchanged.
     */
    public static HttpUrl rebaseIfKnown(HttpUrl url, Set hosts, HttpUrl base) {
        if (base == null) return url;
        if (!hosts.contains(url.host())) return url;
        // Returning the same instance here lets callers detect "unchanged" by identity.
        if (sameEndpoint(url, base)) return url;
        // Only scheme, host and port change; the request path and query stay, and base's path is
        // not applied.
        return url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    private static boolean sameEndpoint(HttpUrl left, HttpUrl right) {
        return left.host().equals(right.host()) && left.port() == right.port() && left.scheme().equals(right.scheme());
    }
}
