/*
 * Wraps the site's download-queue API in blocking calls that turn every failure into a plain
 * return value. fetchPending gives null on a transport error, an HTTP error, a missing body or a
 * body not reporting success, and acknowledge gives false in the same cases. Both ask the provider
 * for the API on every call and block the calling thread until the reply arrives.
 */
package app.api;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.model.downloads.AckBody;
import com.zenledor.android.network.model.downloads.SiteDownloadItem;
import com.zenledor.android.network.model.downloads.SiteDownloadsResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

/** Blocking calls to the site's download queue (downloads the user queued on the website). */
public final class SiteDownloadsClient {
    private final DownloadManager.SiteApiProvider apiProvider;

    public SiteDownloadsClient(DownloadManager.SiteApiProvider apiProvider) {
        this.apiProvider = apiProvider;
    }

    /** The items waiting on the site, or null when the request failed. */
    public List<SiteDownloadItem> fetchPending() {
        try {
            // execute() runs the request synchronously on this thread, and the API object is taken
            // fresh from the provider each time rather than kept in a field.
            Response<SiteDownloadsResponse> response = apiProvider.get().pending().execute();
            SiteDownloadsResponse body = response.body();
            if (!response.isSuccessful() || body == null || !body.isSuccess()) {
                return null;
            }
            // A successful reply without items gives an empty list, so callers can tell "nothing
            // pending" (empty list) from "request failed" (null).
            return body.items == null ? Collections.emptyList() : body.items;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Tells the site these items were taken over; true when it accepted. */
    public boolean acknowledge(List<Long> ids) {
        try {
            Response<ReasonedResponse> response = apiProvider.get().ack(new AckBody(ids)).execute();
            // Acceptance needs HTTP success, a body, and no error flag in that body; any one
            // missing counts as refused.
            return response.isSuccessful() && response.body() != null && !response.body().isError();
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
