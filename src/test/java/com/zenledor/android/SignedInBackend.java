/*
 * Prepares signed-in tests: starts a BackendServer, points the app's server URL at it and signs
 * the demo account in through the app's AuthRepository; as a JUnit rule it does this before each
 * test and stops the server after. Tests that manage their own server call the static helpers
 * directly. Every network-backed step waits with await, which idles Robolectric's main looper
 * while background answers arrive, and onScreen serves the tests' visibility checks.
 */
package com.zenledor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import app.api.AuthRepository;
import app.api.SettingsRepository;
import app.network.ApiCallback;
import app.network.LoadError;
import com.zenledor.android.network.model.User;
import com.zenledor.android.network.model.security.LoginResponse;
import container.AppContainer;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import stubs.backend.BackendServer;

/**
 * Test setup for signed-in jobs: the backend stand-in, the server setting pointed at it, and the demo
 * account signed in through the app's own AuthRepository, as the login screen does; optionally a phone on Wi-Fi.
 */
public final class SignedInBackend extends ExternalResource {

    /**
     * Set in before; public so tests can configure the server and read its base URL.
     */
    public BackendServer server;
    private final boolean onWifi;

    /** As a JUnit rule: the stand-in started and the demo account signed in before each test, the stand-in stopped after. */
    public SignedInBackend() { this(false); }

    /** onWifi: a phone on a validated Wi-Fi network whose install is registered, as the links, playback, TV and downloads jobs need. */
    public SignedInBackend(boolean onWifi) { this.onWifi = onWifi; }

    /**
     * The Wi-Fi path signs in too, inside startOnWifi, so both branches end signed in.
     */
    @Override public void before() throws Exception {
        if (onWifi) {
            server = startOnWifi();
        } else {
            server = startServer();
            signIn();
        }
    }

    @Override public void after() { server.stop(); }

    public static BackendServer startServer() throws Exception {
        // The server URL is set right after start, before any request, so later requests go to
        // this server.
        BackendServer server = new BackendServer(0).start();
        AppContainer.getInstance().getAppSettings().setServerUrl(server.baseUrl());
        return server;
    }

    /** A phone on Wi-Fi, the stand-in, the install registered and the demo account signed in. */
    public static BackendServer startOnWifi() throws Exception {
        // Sets the network state before the server starts and before any request.
        onWifi();
        BackendServer server = startServer();
        // ensureRegistered(null) must return true; false fails the setup before sign-in.
        assertTrue(AppContainer.getInstance().getInstallRegistrar().ensureRegistered(null));
        signIn();
        return server;
    }

    /** Signs the demo account in as LoginActivity does, through AuthRepository against the stand-in. */
    public static void signIn() throws InterruptedException {
        // A one-element array lets the anonymous callback hand back its outcome; any of the three
        // answers sets it, which ends the wait.
        Object[] result = new Object[1];
        AppContainer.getInstance().getAuthRepository().login("demo", "demo1234", new AuthRepository.LoginCallback() {
            public void onSuccess(User user) { result[0] = user; }
            public void onDeviceLimit(LoginResponse.DeviceLimit limit) { result[0] = limit; }
            public void onError(LoadError error) { result[0] = error; }
        });
        await(() -> result[0] != null);
        // Only a User with the store logged in counts; a device limit or an error fails with its
        // value in the message.
        assertTrue("the demo sign-in failed: " + result[0], result[0] instanceof User && AppContainer.getInstance().getAuthStore().isLoggedIn());
    }

    /** Fetches and stores the server's configuration (catalog presets, terms address, ...) as the splash does. */
    public static void fetchConfiguration() throws InterruptedException {
        AppContainer container = AppContainer.getInstance();
        boolean[] fetched = new boolean[1];
        // Builds its own SettingsRepository on the container's Retrofit and AppSettings, so the
        // fetched configuration lands in the settings the app reads.
        new SettingsRepository(container.getApiClientFactory().getApiRetrofit(), container.getAppSettings())
                .fetchConfiguration(new ApiCallback() {
                    // Only success is handled, so a failure leaves fetched false and the assert
                    // fails after the 15 s wait.
                    @Override public void onSuccess(Object config) { fetched[0] = true; }
                });
        assertTrue("no configuration", await(() -> fetched[0]));
    }

    /** A validated Wi-Fi network, as a phone on Wi-Fi reports it (Robolectric's default network is not validated). */
    public static void onWifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network info reports connected Wi-Fi for callers of the older API; the
        // capabilities below serve the newer one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // Attaches the capabilities to the active network, so getNetworkCapabilities reports
        // Wi-Fi, internet, validated and unmetered.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Text of the last toast the app's ToastHelper showed (its own view), or null. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the text through the tvToast view of the toast's own layout.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tvToast)).getText().toString();
    }

    /** Whether a user sees the view: shown, laid out with a size, and at least partly inside its window. */
    public static boolean onScreen(View view) {
        Rect visible = new Rect();
        // getGlobalVisibleRect is false when the view is clipped away entirely, and a zero width
        // or height also fails, so a view not yet laid out is not on screen.
        return view.isShown() && view.getGlobalVisibleRect(visible) && visible.width() > 0 && visible.height() > 0;
    }

    /** Runs the main looper until the condition holds or 15 s pass; returns whether it held. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(condition, 15_000);
    }

    /** Runs the main looper while network answers arrive, until the condition holds or the time is up. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Real clock time, not Robolectric's: background network threads answer in real time while
        // the looper is idled each round.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            // The 30 ms pause lets those threads deliver; a 15000 ms timeout gives at most about
            // 500 rounds.
            Thread.sleep(30);
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return condition.getAsBoolean();
    }
}
