/*
 * Wraps the speed-test HTTP API behind a gate. The asynchronous methods (fetchPreferred,
 * storePreferred, fetchStatus) enqueue Retrofit calls and report through an ApiCallback. The
 * SpeedTestApi2 overrides instead run their call synchronously through unwrapResponse and throw
 * SpeedTestApiException on any failure. While the gate is closed, the two fetch methods answer at
 * once with an empty result and return null instead of a Call, and storePreferred sends nothing.
 * Form fields are gathered in a LinkedHashMap, so they are sent in insertion order.
 */
package app.api;

import app.network.ApiCallback;
import app.network.ApiClientFactory;

import retrofit2.Call;
import retrofit2.Response;

import com.zenledor.android.feature.speedtest.ServerSelection;
import com.zenledor.android.feature.speedtest.ServerSpeed;
import com.zenledor.android.feature.speedtest.SpeedTestApi2;
import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.models.speedtest.LinkResponse;
import com.zenledor.android.models.speedtest.PreferredResponse;
import com.zenledor.android.models.speedtest.StartResponse;
import com.zenledor.android.models.speedtest.StatusResponse;
import com.zenledor.android.network.apis.SpeedTestApi;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;


public class SpeedTestRepository implements SpeedTestApi2 {

    /**
     * Consulted by fetchPreferred, storePreferred and fetchStatus; startTest, link and report go
     * out regardless of it.
     */
    public interface SpeedTestGate {
        boolean get();
    }

    private final ApiClientFactory serviceLocator;
    private final SpeedTestGate gate;

    public SpeedTestRepository(ApiClientFactory serviceLocator, SpeedTestGate gate) {
        this.serviceLocator = serviceLocator;
        this.gate = gate;
    }

    private SpeedTestApi speedTestApi() {
        return serviceLocator.createApi(SpeedTestApi.class);
    }

    /* ---- Preferred servers ---- */

    public Call fetchPreferred(ApiCallback<ServerSelection> callback) {
        // With the gate closed, the callback fires synchronously before this returns, and the
        // caller gets null, so it must check for null before cancelling.
        if (!gate.get()) {
            callback.onSuccess(ServerSelection.EMPTY);
            return null;
        }
        Call<PreferredResponse> call = speedTestApi().preferred();
        // The PreferredResponse is converted to a ServerSelection by fromResponse before it
        // reaches the caller's callback.
        call.enqueue(ApiCallback.reasonedResponse(
                ApiCallback.mapped(callback, ServerSelection::fromResponse)));
        return call;
    }

    // The callback is optional; an empty callback is used when it is null.
    public void storePreferred(List<ServerSpeed> top2, String mediaKey, ApiCallback<ReasonedResponse> callback) {
        // In both cases the callback is never invoked, so a caller waiting on it gets no answer.
        if (!gate.get() || top2.isEmpty()) return;
        Map<String, String> fields = new LinkedHashMap<>();
        // Two entries, id 7 at 12.5 and id 9 at 8.0, become servers[0][id]=7,
        // servers[0][mbps]=12.50, servers[1][id]=9, servers[1][mbps]=8.00; Locale.US keeps a dot
        // as the decimal separator on every device locale.
        for (int i = 0; i < top2.size(); i++) {
            ServerSpeed entry = top2.get(i);
            fields.put("servers[" + i + "][id]", String.valueOf(entry.id));
            fields.put("servers[" + i + "][mbps]", String.format(Locale.US, "%.2f", entry.mbps));
        }
        speedTestApi().storePreferred(mediaKey, fields)
                .enqueue(ApiCallback.reasonedResponse(callback != null ? callback : ApiCallback.empty()));
    }

    /* ---- Status ---- */

    public Call fetchStatus(String countryId, String appType, ApiCallback<StatusResponse> callback) {
        if (!gate.get()) {
            callback.onSuccess(new StatusResponse());
            return null;
        }
        Call<StatusResponse> call = speedTestApi().status(countryId, appType);
        call.enqueue(ApiCallback.reasonedResponse(callback));
        return call;
    }

    @Override
    public StartResponse startTest(String token, String countryId, boolean isRental, Map<Long, List<String>> servers) throws SpeedTestApiException {
        Map<String, String> fields = new LinkedHashMap<>();
        // A map {5: ["a", "b"]} yields servers[5][0]=a and servers[5][1]=b, and isRental is sent
        // as "1" or "0".
        for (Map.Entry<Long, List<String>> entry : servers.entrySet()) {
            List<String> urls = entry.getValue();
            for (int i = 0; i < urls.size(); i++) {
                fields.put("servers[" + entry.getKey() + "][" + i + "]", urls.get(i));
            }
        }
        return (StartResponse) unwrapResponse(speedTestApi().start(token, countryId, isRental ? "1" : "0", fields));
    }

    @Override
    public void uploadTopServers(List<ServerSpeed> topServers, String mediaKey) {
        // The null callback makes storePreferred fall back to ApiCallback.empty(), and its gate
        // and empty-list checks still apply.
        storePreferred(topServers, mediaKey, null);
    }

    @Override
    public LinkResponse link(String countryId, long deviceId, String linkCode) throws SpeedTestApiException {
        return (LinkResponse) unwrapResponse(speedTestApi().link(countryId, deviceId, linkCode));
    }

    @Override
    public void report(String countryId, String model, String mbps, Long userId) throws SpeedTestApiException {
        // The payload is discarded; only the exception matters to callers.
        unwrapResponse(speedTestApi().report(countryId, model, mbps, userId));
    }

    // Runs the call synchronously; a failed request, an HTTP error or an error payload throws.
    private static ReasonedResponse unwrapResponse(Call call) throws SpeedTestApiException {
        Response response;
        try {
            // Blocks the calling thread until the response arrives; a network failure becomes an
            // exception with no reason, a true second argument and no retry delay.
            response = call.execute();
        } catch (IOException e) {
            throw new SpeedTestApi2.SpeedTestApiException(null, true, 0, e.getMessage());
        }
        ReasonedResponse payload = (ReasonedResponse) response.body();
        // A non-2xx status or a missing body is treated as an HTTP error.
        if (!response.isSuccessful() || payload == null) {
            String retryAfterHeader = response.headers().get("Retry-After");
            long retryAfterMillis = 0;
            if (retryAfterHeader != null) {
                try {
                    // Retry-After is read as whole seconds, so "30" becomes 30000 ms; a value that
                    // is not a plain number leaves the delay at 0.
                    retryAfterMillis = Long.parseLong(retryAfterHeader.trim()) * 1000L;
                } catch (NumberFormatException ignored) {
                }
            }
            // A 429 gets the reason "throttled", and any other code gets "http_" plus the code,
            // for example "http_503"; the second argument is true only for codes of 500 and above.
            throw new SpeedTestApi2.SpeedTestApiException(
                    response.code() == 429 ? "throttled" : "http_" + response.code(),
                    response.code() >= 500,
                    retryAfterMillis,
                    null);
        }
        // A successful HTTP response can still carry an error payload, which is reported with its
        // own reason and message, a false second argument and no delay.
        if (payload.isError()) {
            throw new SpeedTestApi2.SpeedTestApiException(payload.reason(), false, 0, payload.message);
        }
        return payload;
    }
}
