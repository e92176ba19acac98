package com.zenledor.android.core.analytics;

import analytics.events.EventsApi;

import java.io.IOException;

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

    private static final L7.x_2 JSON_MEDIA_TYPE = L7.x_2.e("application/json");

    // Resolved on every call.
    private final E.i_2 clientProvider;

    AnalyticsUploader(E.i_2 clientProvider) {
        this.clientProvider = clientProvider;
    }

    @Override
    public UploadManager.Response send(byte[] body) throws IOException {
        EventsApi api = (EventsApi) clientProvider.get();
        // The body is passed on unchanged; this class does no compression of its own.
        b8.F_2 response =
                api.postEvents("gzip", L7.C_2.h(body, JSON_MEDIA_TYPE)).c();
        L7.E_2 raw = response.f() ? (L7.E_2) response.a() : response.d();
        // A missing body is passed as null. RetryPolicy treats a null body on a 200 as unreadable
        // and retries.
        return new UploadManager.Response(response.b(),
                raw == null ? null : raw.v(),
                response.e().a("Retry-After"));
    }
}
