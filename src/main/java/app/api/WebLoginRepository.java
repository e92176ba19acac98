/*
 * Fetches a web login link for a session token. fetchLoginLink is the plain asynchronous request.
 * showLoginDialog builds the UI on top of it: it shows a cancelable progress dialog, opens a
 * returned URL through Navigator, and shows a failure toast otherwise.
 */
package app.api;

import app.deeplink.Navigator;

import app.network.ApiCallback;
import app.network.ApiClientFactory;
import app.network.LoadError;

import android.app.Activity;
import android.app.ProgressDialog;

import com.zenledor.android.R;
import com.zenledor.android.network.apis.WebLinkApi;
import com.zenledor.android.network.model.web.WebLinkResponse;
import com.zenledor.android.utils.ToastHelper;

public class WebLoginRepository {

    private final ApiClientFactory serviceLocator;

    public WebLoginRepository(ApiClientFactory serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    public retrofit2.Call fetchLoginLink(String sessionToken, ApiCallback<WebLinkResponse> callback) {
        retrofit2.Call<WebLinkResponse> call = serviceLocator.createApi(WebLinkApi.class).loginLink(sessionToken);
        call.enqueue(ApiCallback.reasonedResponse(callback));
        return call;
    }

    /**
     * Shows a progress dialog, fetches the login link and opens it on success;
     * shows an error toast on failure. Cancelling the dialog cancels the request.
     */
    public void showLoginDialog(Activity activity, String sessionToken) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.login_loading));
        dialog.setCancelable(true);

        retrofit2.Call call = fetchLoginLink(sessionToken, new ApiCallback<WebLinkResponse>() {
            @Override
            public void onSuccess(WebLinkResponse response) {
                // A result that arrives after the activity is finishing, or after the dialog was
                // cancelled or dismissed, is dropped so that nothing touches a closing screen.
                if (activity.isFinishing() || !dialog.isShowing()) return;
                dialog.dismiss();
                // A null or empty URL counts as a failure and gets the same toast as an error.
                if (response.url != null && !response.url.isEmpty()) {
                    Navigator.openUrl(activity, response.url);
                } else {
                    new ToastHelper(activity).showError(activity.getString(R.string.login_failed));
                }
            }

            @Override
            public void onError(LoadError error) {
                if (activity.isFinishing() || !dialog.isShowing()) return;
                dialog.dismiss();
                new ToastHelper(activity).showError(activity.getString(R.string.login_failed));
            }
        });

        // The listener is set only after the Call exists, because it needs that Call to cancel.
        // Cancelling also closes the dialog, so the isShowing guards drop any late result.
        dialog.setOnCancelListener(d -> call.cancel());
        dialog.show();
    }
}
