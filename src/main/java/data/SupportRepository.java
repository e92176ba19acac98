/*
 * Wraps the SupportApi calls. Each one builds its request and enqueues it asynchronously,
 * reporting through ApiCallback.reasonedResponse, except the seen report, which uses
 * ApiCallback.empty() instead. Paging goes back in time from a message id, PAGE_SIZE messages at a
 * time.
 */
package data;

import app.network.ApiCallback;
import app.network.ApiClientFactory;

import com.zenledor.android.network.apis.SupportApi;
import com.zenledor.android.network.model.support.SupportPage;
import com.zenledor.android.network.model.support.SupportSendResponse;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Support chat calls: pages of the thread, sending a message with an optional image, and marking
 * support replies as seen.
 */
public class SupportRepository {

    /** Messages per page of the thread. */
    private static final int PAGE_SIZE = 30;

    private final ApiClientFactory serviceLocator;

    public SupportRepository(ApiClientFactory serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    private SupportApi api() {
        return serviceLocator.createApi(SupportApi.class);
    }

    /** The newest page for a null beforeId, else the page just older than that message. */
    public void fetchPage(Long beforeId, ApiCallback<SupportPage> callback) {
        // For example, fetchPage(null) gets the newest 30; passing the id of the oldest message
        // shown then asks for the 30 before it.
        api().thread(beforeId, PAGE_SIZE).enqueue(ApiCallback.reasonedResponse(callback));
    }

    /** The image is sent as the "file" part; text may be null when only an image goes. */
    public void sendMessage(String text, File image, ApiCallback<SupportSendResponse> callback) {
        // A null text becomes an empty plain-text part, so the message part is always built.
        RequestBody message = RequestBody.create(text == null ? "" : text, MediaType.parse("text/plain; charset=utf-8"));
        // Typed image/jpeg, matching the files MediaFiles writes; without an image no file part is
        // built and null is passed on.
        MultipartBody.Part file = image == null ? null : MultipartBody.Part.createFormData("file", image.getName(),
                RequestBody.create(image, MediaType.parse("image/jpeg")));
        api().send(message, file).enqueue(ApiCallback.reasonedResponse(callback));
    }

    /** Reports the newest support message on screen as seen; 0 (none yet) sends nothing. */
    public void updateLastId(long lastId) {
        if (lastId <= 0) return;
        // The caller gives no callback here, so nothing reports back whether the seen mark
        // arrived.
        api().seen(lastId).enqueue(ApiCallback.empty());
    }
}
