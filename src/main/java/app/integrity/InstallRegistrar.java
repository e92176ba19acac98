/*
 * Registers this install with the server, sending device details and security flags, and saves the
 * returned id and secret in InstallStore. registerInternal makes concurrent callers share one
 * FutureTask under lock: the first caller builds the task and runs it on its own thread, later
 * callers block on its result, and afterwards the slot is cleared so a later call can register
 * again. doRegister records the outcome in lastError, which runAfterRegister reads and hands to
 * the callback executor. The X-Server-Time header of each response, and on success the body's
 * server time, adjust the ServerClock.
 */
package app.integrity;

import entitlements.DeviceType;
import app.network.LoadError;
import app.network.ServerClock;

import retrofit2.Response;

import com.zenledor.android.network.apis.InstallApi;
import com.zenledor.android.network.model.security.InstallRegisterRequest;
import com.zenledor.android.network.model.security.InstallRegisterResponse;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

public class InstallRegistrar {

    public interface SecurityStateProvider { ThreatReport getSecurityState(); }

    public interface InstallApiProvider { InstallApi getApi(); }

    public interface DeviceInfoProvider {
        String getDeviceHint() throws NoSuchAlgorithmException;
        String getModel();
        String getManufacturer();
        int getSdkVersion();
        String getAbi();
        int getVersionCode();
        String getVersionName();
    }

    public interface RegisterCallback {
        void onResult(LoadError error);
    }

    private final Object lock = new Object();
    private final InstallApiProvider apiProvider;
    private final InstallStore installStore;
    private final ServerClock serverClock;
    private final SecurityStateProvider securityProvider;
    private final DeviceInfoProvider deviceInfo;
    private final DeviceType appFlavor;
    /**
     * Registration in flight, or null; it is read and written only while holding lock.
     */
    private FutureTask pendingTask;
    /**
     * Error from the latest doRegister, or null after a success. It is volatile because one thread
     * writes it and the threads that waited on the task read it.
     */
    private volatile LoadError lastError;


    @SuppressWarnings("unused")
    public InstallRegistrar(InstallApiProvider apiProvider,
                            InstallStore installStore,
                            ServerClock serverClock,
                            SecurityStateProvider securityProvider,
                            DeviceInfoProvider deviceInfo,
                            DeviceType appFlavor) {
        this.apiProvider = apiProvider;
        this.installStore = installStore;
        this.serverClock = serverClock;
        this.securityProvider = securityProvider;
        this.deviceInfo = deviceInfo;
        this.appFlavor = appFlavor;
    }

    /**
     * A missing or non-numeric header is ignored and leaves the clock offset unchanged.
     */
    private void applyServerTime(String headerValue) {
        if (headerValue == null) return;
        try {
            serverClock.updateOffset(Long.parseLong(headerValue.trim()));
        } catch (NumberFormatException ignored) {
        }
    }

    private static void notifyResult(boolean ok, Runnable onSuccess, RegisterCallback onError, LoadError error) {
        if (ok) {
            onSuccess.run();
        } else {
            // A failure with no recorded error still reaches onError, as a generic server message.
            onError.onResult(error != null ? error : LoadError.serverMessage(null));
        }
    }

    private void runAfterRegister(Executor callbackExecutor, Runnable onSuccess, RegisterCallback onError) {
        boolean ok = registerInternal(false, null);
        // Captured on the I/O thread before handing off to callbackExecutor, so the callback sees
        // a fixed value.
        LoadError error = this.lastError;
        callbackExecutor.execute(() -> notifyResult(ok, onSuccess, onError, error));
    }

    private boolean doRegister() {
        try {
            Response resp = apiProvider.getApi().register(buildRegisterRequest()).execute();
            // The header is applied before the status check, so failed responses also adjust the
            // clock.
            applyServerTime(resp.headers().get("X-Server-Time"));
            InstallRegisterResponse body = (InstallRegisterResponse) resp.body();

            if (!resp.isSuccessful() || body == null) {
                this.lastError = LoadError.http(resp.code());
                return false;
            }

            // A successful HTTP reply that flags an error or lacks the id or secret counts as a
            // server failure, not a network one.
            if (body.isError() || body.installId == null || body.installSecret == null) {
                this.lastError = LoadError.serverMessageWithReason(body.message, body.reason());
                return false;
            }

            serverClock.updateOffset(body.serverTime);
            installStore.saveInstall(body.installId, body.installSecret);
            this.lastError = null;
            return true;
        } catch (Exception e) {
            this.lastError = LoadError.network(e);
            return false;
        }
    }

    private InstallRegisterRequest buildRegisterRequest() throws NoSuchAlgorithmException {
        ThreatReport state = securityProvider.getSecurityState();

        InstallRegisterRequest body = new InstallRegisterRequest();
        body.model = deviceInfo.getModel();
        body.manufacturer = deviceInfo.getManufacturer();
        body.sdk = deviceInfo.getSdkVersion();
        body.abi = deviceInfo.getAbi();
        body.versionCode = deviceInfo.getVersionCode();
        body.versionName = deviceInfo.getVersionName();
        body.deviceHint = deviceInfo.getDeviceHint();
        body.client = appFlavor.name().toLowerCase(Locale.ROOT);
        body.certSha256 = state.getSignatureHash();

        body.flags = new InstallRegisterRequest.Flags();
        body.flags.rooted = state.isRooted();
        body.flags.emulator = state.isEmulator();
        body.flags.hooked = state.isHooked();
        body.flags.debuggable = state.isDebuggable();
        body.flags.keystoreFallback = state.allowsDebug();
        body.flags.probeError = state.hasProbeError();

        return body;
    }

    private boolean registerInternal(boolean force, String knownInstallId) {
        FutureTask task;
        boolean isOwner;
        // Only one registration runs at a time; other callers wait for its result.
        synchronized (lock) {
            if (pendingTask == null) {
                String currentId = installStore.getInstallId();
                // Registration runs when forced, when no usable install is stored, or when the
                // stored id equals knownInstallId. For example, ensureRegistered("abc") with
                // stored id "abc" registers again, while with stored id "xyz" it returns true at
                // once without a network call.
                if (force || !installStore.hasInstall() || currentId == null || currentId.equals(knownInstallId)) {
                    this.pendingTask = new FutureTask<>(() -> doRegister());
                    isOwner = true;
                } else {
                    return true;
                }
            } else {
                isOwner = false;
            }
            task = pendingTask;
        }

        if (isOwner) {
            // The owner runs the task outside the lock. The slot is cleared only after the task
            // completes, so callers that arrive during the run join it rather than start another.
            task.run();
            synchronized (lock) {
                pendingTask = null;
            }
        }

        try {
            // An interrupted wait restores the interrupt flag and reports failure; any other
            // exception from get also becomes false.
            return (boolean) task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public void registerAsync(Executor ioExecutor, Executor callbackExecutor,
                              Runnable onSuccess, RegisterCallback onError) {
        ioExecutor.execute(() -> runAfterRegister(callbackExecutor, onSuccess, onError));
    }

    public boolean ensureRegistered(String knownInstallId) {
        return registerInternal(false, knownInstallId);
    }
}
