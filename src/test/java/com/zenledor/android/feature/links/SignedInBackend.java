package com.zenledor.android.feature.links;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import app.api.AuthRepository;
import app.network.LoadError;
import com.zenledor.android.network.model.User;
import container.AppContainer;
import java.util.function.BooleanSupplier;
import stubs.backend.BackendServer;

/** Test setup shared by the links, playback, TV and downloads tests: a phone on Wi-Fi, the stand-in, and the demo account signed in through the app's own login. */
public final class SignedInBackend {

    public static BackendServer start() throws Exception {
        onWifi();
        BackendServer server = new BackendServer(0).start();
        AppContainer container = AppContainer.getInstance();
        container.getAppSettings().setServerUrl(server.baseUrl());
        assertTrue(container.getInstallRegistrar().ensureRegistered(null));
        final Object[] result = new Object[1];
        container.getAuthRepository().login2("demo", "demo1234", new AuthRepository.LoginCallback() {
            @Override public void onSuccess(User user) { result[0] = user; }
            @Override public void onDeviceLimit(com.zenledor.android.network.model.security.LoginResponse.DeviceLimit limit) { result[0] = limit; }
            @Override public void onError(LoadError error) { result[0] = error; }
        });
        await(() -> result[0] != null, 15_000);
        assertTrue(String.valueOf(result[0]), container.getAuthStore().isLoggedIn());
        return server;
    }

    /** A validated Wi-Fi network, as a phone on Wi-Fi reports it (Robolectric's default network is not validated). */
    static void onWifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(30);
        }
        return done.getAsBoolean();
    }
}
