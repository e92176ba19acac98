/*
 * Wraps the generated devices endpoints for the devices screen, building a fresh proxy from the
 * factory on every call. List, revoke and revoke-others answers pass through
 * ApiCallback.reasonedResponse, which routes server-flagged errors to onError, and mapped then
 * reduces a success to what the caller needs. Pairing a TV instead reads the raw answer itself,
 * because a flagged error may carry the device-limit data the user needs in order to pick a TV to
 * replace.
 */
package api;

import app.network.ApiCallback;
import app.network.ApiClientFactory;
import app.network.LoadError;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.model.devices.DeviceLimitData;
import com.zenledor.android.network.model.devices.DevicesResponse;
import com.zenledor.android.network.model.devices.RevokeOthersResponse;

/**
 * The devices screen's calls over the devices endpoints: list, revoke one, revoke all others and
 * pair a TV. A response the server flags as an error reaches onError with its reason.
 */
public class DevicesApi {

    /** Outcome of pairing a TV by its code. */
    public interface PairTvCallback {
        /**
         * Called once the server accepts the pairing code without a device-limit error.
         */
        void onPaired();

        /**
         * Receives both transport failures and server-flagged errors that carry no device-limit
         * data.
         */
        void onError(LoadError error);

        /** The account is at its TV limit; the user picks one of data.devices to replace. */
        void onDeviceLimit(DeviceLimitData data);
    }

    /**
     * Supplies a proxy on the current Retrofit each time api() is called.
     */
    private final ApiClientFactory serviceLocator;

    public DevicesApi(ApiClientFactory serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    private com.zenledor.android.network.apis.DevicesApi api() {
        return serviceLocator.createApi(com.zenledor.android.network.apis.DevicesApi.class);
    }

    public void listDevices(ApiCallback<DevicesResponse> callback) {
        api().list().enqueue(ApiCallback.reasonedResponse(callback));
    }

    /** Succeeds with null. */
    public void revokeDevice(String deviceId, ApiCallback<Void> callback) {
        // The revoke answer carries nothing the caller uses, so success is reduced to null.
        api().revoke(deviceId).enqueue(ApiCallback.reasonedResponse(
                ApiCallback.<ReasonedResponse, Void>mapped(callback, response -> null)));
    }

    /** Succeeds with the number of sessions revoked; a null type means the current device's. */
    public void revokeOthers(String type, ApiCallback<Integer> callback) {
        // Only the count of revoked sessions is passed on, taken from response.revoked.
        api().revokeOthers(type).enqueue(ApiCallback.reasonedResponse(
                ApiCallback.<RevokeOthersResponse, Integer>mapped(callback, response -> response.revoked)));
    }

    /** replaceId is null on the first try, and the device picked for replacement on a retry. */
    public void pairTv(String code, String replaceId, PairTvCallback callback) {
        // Not wrapped in reasonedResponse, because a flagged error has to be inspected here for
        // device-limit data before it can become a plain error.
        api().pairTv(code, replaceId).enqueue(new ApiCallback<ReasonedResponse>() {
            @Override
            public void onSuccess(ReasonedResponse response) {
                if (!response.isError()) {
                    callback.onPaired();
                    return;
                }
                // A non-null result means the error was the TV limit; the caller can then call
                // pairTv again with the same code and the chosen device as replaceId.
                DeviceLimitData limit = DeviceLimitData.from(response);
                if (limit != null) {
                    callback.onDeviceLimit(limit);
                } else {
                    // Any other flagged error keeps the server's message and reason so the screen
                    // can show it.
                    callback.onError(LoadError.serverMessageWithReason(response.message, response.reason()));
                }
            }

            @Override
            public void onError(LoadError error) {
                callback.onError(error);
            }
        });
    }
}
