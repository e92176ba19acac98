/*
 * Sends handoff and handoff-notify requests through HandoffApi, passing the purpose's value and a
 * token. handoff passes its result to the caller's ApiCallback through the reasoned-response
 * wrapper. notifyHandoff turns the outcome into an AuthResult: Success for any successful
 * response, or one built from the LoadError otherwise. Both methods return the enqueued Call so
 * the caller can cancel it.
 */
package app.api;

import app.network.ApiCallback;
import app.network.ApiClientFactory;
import app.network.LoadError;

import app.tv.handoff.HandoffPurpose;

import retrofit2.Call;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.apis.HandoffApi;
import com.zenledor.android.network.model.tv.HandoffResponse;

public class HandoffRepository {
    private final ApiClientFactory locator;

    public interface ReasonCallback {
        void onReason(AuthResult result);
    }

    public HandoffRepository(ApiClientFactory locator) {
        this.locator = locator;
    }

    public Call handoff(HandoffPurpose purpose, String token, ApiCallback callback) {
        Call<HandoffResponse> call = this.locator.createApi(HandoffApi.class).handoff(purpose.getValue(), token);
        call.enqueue(ApiCallback.reasonedResponse(callback));
        return call;
    }

    public Call notifyHandoff(HandoffPurpose purpose, String token, final ReasonCallback callback) {
        Call<ReasonedResponse> call = this.locator.createApi(HandoffApi.class).notify(purpose.getValue(), token);
        call.enqueue(ApiCallback.reasonedResponse(new ApiCallback() {
            @Override
            public void onError(LoadError error) {
                callback.onReason(AuthResult.fromError(error));
            }

            @Override
            public void onSuccess(Object data) {
                handleResponse((ReasonedResponse) data);
            }

            public void handleResponse(ReasonedResponse response) {
                // The response body is not inspected; reaching onSuccess is enough for a Success
                // result.
                callback.onReason(new AuthResult.Success());
            }
        }));
        return call;
    }
}
