/*
 * Both calls are asynchronous and report through the given callback; failures arrive as a
 * LoadError.
 */
package app.update;

import app.network.ApiCallback;

import com.zenledor.android.network.model.update.UpdateGiftResponse;
import com.zenledor.android.network.model.update.UpdateInfo;

/**
 * The update endpoints as UpdateChecker uses them.
 */
public interface UpdateService {

    void checkForUpdate(ApiCallback<UpdateInfo> callback);

    void claimGift(ApiCallback<UpdateGiftResponse> callback);
}
