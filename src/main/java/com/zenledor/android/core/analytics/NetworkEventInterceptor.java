package com.zenledor.android.core.analytics;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

/**
 * Reports the outcome of every API call except the analytics upload to a
 * {@link NetworkListener}; it never touches the request itself.
 *
 * <p>A response of 400 or above, or an {@link IOException} of a call that was
 * not canceled, is reported as an error tagged with the endpoint. Any other
 * successful response is reported as a success.
 */
public final class NetworkEventInterceptor implements Interceptor {

    /** Receives the network verdicts this interceptor computes. */
    public interface NetworkListener {
        void onSuccess();
        void onApiError(String endpoint, String reason);
    }

    private final NetworkListener listener;

    public NetworkEventInterceptor(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String endpoint = stripApiPrefix(request.url().encodedPath());
        // Only an exact "events" skips reporting; "events/x" is still reported.
        if ("events".equals(endpoint)) {
            // The analytics upload itself is not reported.
            return chain.proceed(request);
        }
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // Canceled calls are not reported as errors.
            if (!chain.call().isCanceled()) {
                // The report is made before rethrowing, and a listener failure cannot replace the
                // IOException.
                runQuietly(() -> logNetworkError(endpoint));
            }
            throw e;
        }
        int code = response.code();
        // Any code of 400 or above is reported as an error, whatever the later check would give.
        // Nothing else is reported for it.
        if (code >= 400) {
            runQuietly(() -> logHttpError(endpoint, code));
        } else if (response.isSuccessful()) {
            runQuietly(listener::onSuccess);
        }
        return response;
    }

    private void logHttpError(String endpoint, int code) {
        listener.onApiError(endpoint, String.valueOf(code));
    }

    private void logNetworkError(String endpoint) {
        listener.onApiError(endpoint, "network");
    }

    /** Strips everything up to and including "/api/v1/" and any leading slashes. */
    static String stripApiPrefix(String path) {
        // 8 is the length of "/api/v1/". For example, "/x/api/v1/titles/5" gives "titles/5", and a
        // path without the prefix only loses its leading slashes.
        int idx = path.indexOf("/api/v1/");
        if (idx >= 0) {
            path = path.substring(idx + 8);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * Only RuntimeException is swallowed; an Error from the listener still propagates.
     */
    private static void runQuietly(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException ignored) {
            // listener failures must not affect the request
        }
    }
}
