package com.zenledor.android.core.analytics;

import analytics.events.EventsApi;

import java.io.IOException;

import javax.inject.Provider;

/**
 * Posts an analytics batch through {@link EventsApi}, passing "gzip" as the
 * encoding argument.
 *
 * <p>Every HTTP response, successful or not, is returned as an
 * {@link UploadManager.Response} with its body (or error body) and its
 * Retry-After header. Only a failure before any response escapes as an
 * {@link IOException}.
 */
final class AnalyticsUploader implements UploadManager.Transport {

    private static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.get("application/json");

    // Resolved on every call.
    private final Provider clientProvider;

    AnalyticsUploader(Provider clientProvider) {
        this.clientProvider = clientProvider;
    }

    @Override
    public UploadManager.Response send(byte[] body) throws IOException {
        EventsApi api = (EventsApi) clientProvider.get();
        // The body is passed on unchanged; this class does no compression of its own.
        retrofit2.Response response =
                api.postEvents("gzip", okhttp3.RequestBody.create(body, JSON_MEDIA_TYPE)).execute();
        okhttp3.ResponseBody raw = response.isSuccessful() ? (okhttp3.ResponseBody) response.body() : response.errorBody();
        // A missing body is passed as null. RetryPolicy treats a null body on a 200 as unreadable
        // and retries.
        return new UploadManager.Response(response.code(),
                raw == null ? null : raw.string(),
                response.headers().get("Retry-After"));
    }
}
