package app.network;

import okhttp3.HttpUrl;

/**
 * Finds an alternate API base url for a failing one; returns null when there is none.
 */
public interface UrlRewriter {
    /**
     * timeoutMillis bounds the lookup; the failover interceptor passes 8000.
     */
    HttpUrl resolveAlternate(HttpUrl baseUrl, long timeoutMillis);
}
