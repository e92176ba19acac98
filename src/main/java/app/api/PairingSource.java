/*
 * The TV pairing steps, in their required order: requestCode once, requestStatus repeatedly until
 * approval, then completePairing with that approving answer.
 */
package app.api;

import app.network.ApiCallback;

import com.zenledor.android.network.model.tv.PairCodeResponse;
import com.zenledor.android.network.model.tv.PairStatusResponse;

import retrofit2.Call;

/**
 * TV sign-in by pairing code: the TV asks for a code, polls until a phone approves it, then keeps
 * the session that came with the approval.
 */
public interface PairingSource {

    Call requestCode(ApiCallback<PairCodeResponse> callback);

    Call requestStatus(ApiCallback<PairStatusResponse> callback);

    /**
     * done runs only after the session is stored and refreshed.
     */
    void completePairing(PairStatusResponse response, Runnable done);
}
