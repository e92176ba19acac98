package com.zenledor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;
import app.api.AuthRepository;
import app.network.LoadError;
import com.zenledor.android.network.model.User;
import com.zenledor.android.network.model.security.LoginResponse;
import container.AppContainer;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowToast;
import stubs.backend.BackendServer;

/**
 * Test setup for signed-in jobs: the backend stand-in, the server setting pointed at it, and the demo
 * account signed in through the app's own AuthRepository, as the login screen does.
 */
public final class SignedInBackend {

    public final BackendServer server;

    public SignedInBackend() throws Exception {
        server = new BackendServer(0).start();
        AppContainer.getInstance().getAppSettings().setServerUrl(server.baseUrl());
        boolean[] done = new boolean[2];
        AppContainer.getInstance().getAuthRepository().login2("demo", "demo1234", new AuthRepository.LoginCallback() {
            public void onSuccess(User user) { done[0] = done[1] = true; }
            public void onDeviceLimit(LoginResponse.DeviceLimit limit) { done[0] = true; }
            public void onError(LoadError error) { done[0] = true; }
        });
        await(() -> done[0]);
        assertTrue("the demo sign-in failed", done[1] && AppContainer.getInstance().getAuthStore().isLoggedIn());
    }

    /** Text of the last toast the app's ToastHelper showed (its own view), or null. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tvToast)).getText().toString();
    }

    /** Runs the main looper until the condition holds or 15 s pass; returns whether it held. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(30);
        }
        return false;
    }
}
