/*
 * Implements TV pairing by code over the pair endpoints, with code and status answers passed
 * through reasonedResponse so flagged errors reach onError. Once a phone approves, the user and
 * session token from the status answer go to AuthRepository.completeLogin, so a paired TV is
 * signed in exactly as a password sign-in would be.
 */
package app.api;

import app.network.ApiCallback;
import app.network.ApiClientFactory;

import com.zenledor.android.network.apis.PairApi;
import com.zenledor.android.network.model.tv.PairCodeResponse;
import com.zenledor.android.network.model.tv.PairStatusResponse;

import retrofit2.Call;

public class PairingRepository implements PairingSource {
    private final ApiClientFactory serviceLocator;
    private final AuthRepository authRepository;

    public PairingRepository(ApiClientFactory serviceLocator, AuthRepository authRepository) {
        this.serviceLocator = serviceLocator;
        this.authRepository = authRepository;
    }

    @Override
    public Call requestCode(ApiCallback<PairCodeResponse> callback) {
        // Each call builds a fresh proxy from the factory.
        Call<PairCodeResponse> call = serviceLocator.createApi(PairApi.class).code();
        call.enqueue(ApiCallback.reasonedResponse(callback));
        return call;
    }

    @Override
    public Call requestStatus(ApiCallback<PairStatusResponse> callback) {
        // Called repeatedly while polling; each poll is a separate Call the caller can cancel.
        Call<PairStatusResponse> call = serviceLocator.createApi(PairApi.class).status();
        call.enqueue(ApiCallback.reasonedResponse(callback));
        return call;
    }

    /** Keeps the session the approving phone handed over; {@code done} runs after the refresh. */
    @Override
    public void completePairing(PairStatusResponse response, Runnable done) {
        // The dedicated API base is taken from the user object of the status answer, not from the
        // response itself.
        authRepository.completeLogin(response.user.toUser(), response.sessionToken,
                response.user.dedicatedApiBase, done);
    }
}
