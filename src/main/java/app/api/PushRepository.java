/*
 * Talks to the push endpoints: registering the push token and disabled categories, reading the
 * inbox either blocking or enqueued, and sending shown and opened reports for PushReportTracker.
 * Enqueued calls go through reasonedResponse, while the blocking ones leave the checks to the
 * caller or, for send, make them here.
 */
package app.api;

import app.network.ApiCallback;
import app.network.ApiClientFactory;

import com.zenledor.android.core.push.PushReportTracker;
import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.apis.PushApi;
import com.zenledor.android.network.model.push.InboxResponse;
import com.zenledor.android.network.model.push.PushEventsBody;
import com.zenledor.android.network.model.push.PushRegisterBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class PushRepository implements PushReportTracker.ReportSender {
    private final ApiClientFactory serviceLocator;

    public PushRepository(ApiClientFactory serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    private PushApi api() {
        return serviceLocator.createApi(PushApi.class);
    }

    /** Registers the push token (null when there is none) with the disabled category names and app version. */
    public retrofit2.Call register(String token, List disabledCategories, int appVersionCode, ApiCallback<ReasonedResponse> callback) {
        // Unchecked cast of the raw list: every element must be a String, or the request fails
        // when the body is serialised.
        retrofit2.Call<ReasonedResponse> call = api().register(new PushRegisterBody(token, (List<String>) disabledCategories, appVersionCode));
        call.enqueue(ApiCallback.reasonedResponse(callback));
        return call;
    }

    /** Blocking inbox fetch for the poll worker; a null cursor asks from the start. */
    public Response<InboxResponse> fetchInbox(String after) throws IOException {
        // Runs on the calling thread, so it must not be called on the main thread; a non-2xx
        // answer comes back as the Response and a network failure throws IOException.
        return api().inbox(after).execute();
    }

    public retrofit2.Call fetchInbox(String after, ApiCallback<InboxResponse> callback) {
        retrofit2.Call<InboxResponse> call = api().inbox(after);
        call.enqueue(ApiCallback.reasonedResponse(callback));
        return call;
    }

    /** Sends the shown and opened notification ids (blocking); true when the server took them. */
    @Override
    public boolean send(List<String> shownReports, List<String> openedReports) {
        try {
            Response<ReasonedResponse> response = api().events(new PushEventsBody(toIds(shownReports), toIds(openedReports))).execute();
            // True only for an HTTP success whose body exists and is not flagged as an error.
            return response.isSuccessful() && response.body() != null && !response.body().isError();
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Ids that do not parse are skipped, so [" 12", "abc", "7"] gives [12, 7].
     */
    private static List<Long> toIds(List<String> values) {
        List<Long> ids = new ArrayList<>();
        for (String value : values) {
            try {
                ids.add(Long.parseLong(value.trim()));
            } catch (NumberFormatException ignored) {
                // Ids that are not numbers cannot be reported.
            }
        }
        return ids;
    }
}
