/*
 * Ends the user's session on the server and locally in one call.
 */
package app.logout;

import app.network.ApiCallback;
import app.network.ApiClientFactory;
import app.session.SessionManager;

import com.zenledor.android.network.apis.AuthApi;

import container.AppContainer;

/**
 * Signs the user out: tells the server to end the session, then clears the session here at once,
 * whatever the server answers. SessionManager.logout clears the user, the token, the dedicated
 * domain and the subscription, and its listeners clear the local lists.
 */
public class LogoutController {

    private final ApiClientFactory serviceLocator;

    public LogoutController(ApiClientFactory serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    public void logout() {
        SessionManager session = AppContainer.getInstance().getAuthStore();
        // The token is read before it is cleared and travels in the call's own header.
        String token = session.get();
        // Without a token there is nothing to end on the server, so only the local logout runs.
        if (token != null) {
            // The empty callback ignores the reply, so a failed request never delays or undoes the
            // local logout.
            serviceLocator.createApi(AuthApi.class).logout(token).enqueue(ApiCallback.empty());
        }
        session.logout();
    }
}
