package com.zenledor.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.api.AuthRepository;
import app.network.LoadError;
import com.zenledor.android.network.model.User;
import com.zenledor.android.network.model.security.LoginResponse;
import container.AppContainer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import stubs.backend.BackendServer;

/** Shared setup of the job tests: the backend stand-in, the server setting, and a sign-in through the app's own auth code. */
public final class JobRunner {

    public static BackendServer startServer() throws Exception {
        BackendServer server = new BackendServer(0);
        server.start();
        AppContainer.getInstance().getAppSettings().setServerUrl(server.baseUrl());
        return server;
    }

    /** Signs the demo account in as LoginActivity does, through AuthRepository against the stand-in. */
    public static void signIn() throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        AppContainer.getInstance().getAuthRepository().login2("demo", "demo1234", new AuthRepository.LoginCallback() {
            @Override public void onSuccess(User user) { result.set(user); }
            @Override public void onDeviceLimit(LoginResponse.DeviceLimit limit) { result.set(limit); }
            @Override public void onError(LoadError error) { result.set(error); }
        });
        await(() -> result.get() != null, 15_000);
        assertNotNull(result.get());
        if (!(result.get() instanceof User)) throw new AssertionError("sign-in failed: " + result.get());
    }

    /** Runs the main looper while network answers arrive, until done holds or the time is up. */
    public static boolean await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(40);
        }
        return false;
    }
}
