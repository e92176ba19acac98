/*
 * Runs the splash bootstrap as a chain of steps, each publishing a ScreenState to one LiveData
 * that the screen observes. loadSession starts the chain. Store reads and the integrity gate run
 * on a startup thread, followed by domain discovery, install registration, configuration and
 * update checks. Last comes routeToStart, which may ask the server for the session state before
 * emitting NAVIGATE. Results from background threads go through UiThread.post before setValue,
 * since LiveData.setValue must run on the main thread. The boolean fields carry decisions from
 * earlier steps into routeToStart.
 */
package app.splash;

import com.zenledor.android.R;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.api.SettingsRepository;
import app.api.SubscriptionRepository;
import app.integrity.InstallRegistrar;
import app.network.ApiCallback;
import app.network.LoadError;
import app.network.ServerClock;
import app.session.SessionManager;
import app.util.UiThread;
import container.AppContainer;

import com.zenledor.android.core.config.AppSettings;
import com.zenledor.android.core.network.domains.DomainManager;
import com.zenledor.android.core.network.domains.DomainReporter;
import com.zenledor.android.feature.update.UpdatePolicy;
import com.zenledor.android.network.apis.SessionApi;
import com.zenledor.android.network.model.config.Configuration;
import com.zenledor.android.network.model.security.SessionState;
import com.zenledor.android.network.model.update.UpdateInfo;

import java.util.concurrent.Executor;

/**
 * Drives the splash screen bootstrap and exposes each step as an immutable
 * {@link ScreenState} snapshot.
 */
public class SplashViewModel extends ViewModel {

    /**
     * This is not a pool. Every execute starts a fresh thread named startup, so initBackground and
     * markStartup never wait behind each other.
     */
    private static final Executor startupExecutor = runnable -> startThread(runnable);
    /**
     * Holds the latest ScreenState. Each step replaces the whole snapshot instead of mutating it.
     */
    private final MutableLiveData screenState = new MutableLiveData();
    private final AppSettings settings;
    private final SessionManager session;
    private final DomainManager domains;
    private final DomainReporter reporter;
    private final InstallRegistrar startupTasks;
    private final ServerClock eventTracker;
    private final SettingsRepository configRepository;
    private final SubscriptionRepository preferences;
    /**
     * Set by loadSession. When true, currentDestination returns DETAILS regardless of login state.
     */
    private boolean detailsRequested;
    private boolean pendingRefresh;
    /**
     * Starts true, so a route taken before any configuration arrives is not blocked. Only a
     * configuration that explicitly says false turns it off.
     */
    private boolean regionAllowed = true;
    /**
     * Set only when configuration reports a revoked session, and never reset here. As a result the
     * configuration retry happens at most once, and every later routeToStart shows
     * SESSION_REVOKED.
     */
    private boolean sessionRevoked;

    public SplashViewModel() {
        AppContainer container = AppContainer.getInstance();
        this.settings = container.getAppSettings();
        this.session = container.getAuthStore();
        this.domains = container.getDomainManager();
        this.reporter = container.getDomainReporter();
        this.startupTasks = container.getInstallRegistrar();
        this.eventTracker = container.getServerClock();
        this.configRepository = new SettingsRepository(container.getApiClientFactory().getApiRetrofit(), settings);
        this.preferences = container.getSubscriptionRepository();
    }

    private void runBackgroundSetup() {
        // markStartup runs on its own thread while checkConfiguration continues on the calling
        // thread, and neither waits for the other.
        startupExecutor.execute(() -> markStartup());
        checkConfiguration();
    }

    private void applyBlockFlags(LoadError error) {
        MutableLiveData state;
        ScreenState next;
        // unofficial_app is checked first, so an error carrying both reasons gates as UNOFFICIAL.
        // Any other reason becomes a plain ERROR.
        if (error.hasReason("unofficial_app")) {
            state = this.screenState;
            NavigationRules.GateReason reason = NavigationRules.GateReason.UNOFFICIAL;
            next = ScreenState.gate(reason);
        } else if (error.hasReason("blocked")) {
            state = this.screenState;
            NavigationRules.GateReason reason = NavigationRules.GateReason.BLOCKED;
            next = ScreenState.gate(reason);
        } else {
            state = this.screenState;
            next = ScreenState.error();
        }
        state.setValue(next);
    }

    private void showGate(NavigationRules.GateReason reason) {
        // A null reason means no gate applies, and only then does the bootstrap move on to domain
        // discovery.
        if (reason != null) {
            this.screenState.setValue(ScreenState.gate(reason));
        } else {
            checkDomains();
        }
    }

    private void initBackground(AppContainer container) {
        // The install identity and the session (token, then API base) are read from the secure
        // store here, off the main thread, before the gate is computed from the integrity result.
        container.getInstallStore().hasInstall();
        container.getAuthStore().get();
        container.getAuthStore().getDedicatedApiBase();
        // Because the debug flag is passed as false, the forced-gate preference is never
        // consulted, and only an integrity failure produces a gate.
        NavigationRules.GateReason reason = NavigationRules.gateReason(container.getIntegrityResult().hasFailure(), container.getPreferenceStore().getString("debug_force_gate"), false);
        UiThread.post(() -> showGate(reason));
    }

    private static void startThread(Runnable task) {
        new Thread(task, "startup").start();
    }

    private void checkConfiguration() {
        this.screenState.setValue(ScreenState.loading(40));
        this.configRepository.fetchConfiguration(new ApiCallback<Configuration>() {
            @Override
            public void onError(LoadError error) {
                ScreenState next;
                // On the first session_revoked, this logs out and fetches the configuration again.
                // A second one falls through to ERROR because the flag is already set.
                if (error.hasReason("session_revoked") && !SplashViewModel.this.sessionRevoked) {
                    SplashViewModel.this.sessionRevoked = true;
                    SplashViewModel.this.session.logout();
                    SplashViewModel.this.checkConfiguration();
                    return;
                }
                MutableLiveData state = SplashViewModel.this.screenState;
                next = ScreenState.error();
                state.setValue(next);
            }

            @Override
            public void onSuccess(Configuration config) {
                SplashViewModel.this.screenState.setValue(ScreenState.loading(60));
                // A missing region flag counts as allowed. The value only takes effect later, in
                // routeToStart, after any update prompt.
                SplashViewModel.this.regionAllowed = !NavigationRules.isFalse(config.getRegionAllowed());
                UpdateInfo updateInfo = config.getUpdate();
                UpdatePolicy.PromptType prompt = AppContainer.getInstance().getUpdateChecker().applyUpdateInfo(updateInfo);
                // A forced update ends the flow here. An optional prompt ends it only when the
                // update info names a latest version; otherwise the flow routes straight on.
                if (prompt == UpdatePolicy.PromptType.FORCED) {
                    SplashViewModel.this.screenState.setValue(ScreenState.forcedUpdate());
                } else if (prompt == UpdatePolicy.PromptType.OPTIONAL_PROMPT && updateInfo != null && updateInfo.latest != null) {
                    SplashViewModel.this.screenState.setValue(ScreenState.updatePrompt(updateInfo.latest));
                } else {
                    SplashViewModel.this.routeToStart();
                }
            }
        });
    }

    public void navigateToDestination() {
        this.screenState.setValue(ScreenState.navigate(currentDestination()));
    }

    private void checkDomains() {
        this.domains.fetchDomains(new DomainManager.DomainCallback() {
            private void showError() {
                SplashViewModel.this.screenState.setValue(ScreenState.error());
            }

            private void startFlow() {
                SplashViewModel.this.screenState.setValue(ScreenState.loading(20));
                // Reaching a domain sets progress to 20 and then registers the install.
                SplashViewModel.this.startWithRetry();
            }

            @Override
            public void onComplete() {
                // onComplete always ends in ERROR, and it is posted to the main thread in the same
                // way as onDomain.
                UiThread.post(() -> showError());
            }

            @Override
            public void onDomain(String url) {
                UiThread.post(() -> startFlow());
            }
        });
    }

    private void startWithRetry() {
        // The registrar runs on startupExecutor and reports back through UiThread.post. Success
        // continues with runBackgroundSetup, and a failure is mapped to a gate or an error by
        // applyBlockFlags.
        this.startupTasks.registerAsync(startupExecutor, UiThread::post, () -> runBackgroundSetup(), error -> applyBlockFlags(error));
    }

    public void deferRefresh() {
        this.pendingRefresh = true;
        // Parks the flow at 60 percent until resumeIfPending picks it up through routeToStart.
        this.screenState.setValue(ScreenState.loading(60));
    }

    private NavigationRules.Destination currentDestination() {
        // Example: with details not requested, the user logged out and login mandatory, the result
        // is LOGIN. The same case without mandatory login gives MAIN.
        return NavigationRules.startDestination(this.detailsRequested, this.session.isLoggedIn(), this.settings.isMandatoryLogin());
    }

    private void markStartup() {
        this.domains.refreshIfStale();
        this.reporter.flush(System.currentTimeMillis());
    }

    public void resumeIfPending() {
        if (!this.pendingRefresh) {
            return;
        }
        // The flag is cleared before routing, so a second resume call does nothing.
        this.pendingRefresh = false;
        routeToStart();
    }

    public void loadSession(boolean openDetails) {
        // Stored before any step runs, so every later navigation in this load uses it. Progress
        // restarts at 0.
        this.detailsRequested = openDetails;
        this.screenState.setValue(ScreenState.loading(0));
        AppContainer container = AppContainer.getInstance();
        // A domain probe left from an earlier load is closed before this one begins.
        container.getDomainManager().closeFetcher();
        // The result comes back through showGate on the main thread.
        startupExecutor.execute(() -> initBackground(container));
    }

    public LiveData getScreenState() {
        return this.screenState;
    }

    @Override
    protected void onCleared() {
        this.domains.closeFetcher();
    }

    public void routeToStart() {
        // Order matters here: region block first, then revoked session, then stale session. Each
        // of these ends the flow before any network call.
        if (!this.regionAllowed) {
            this.screenState.setValue(ScreenState.regionBlocked());
            return;
        }
        if (this.sessionRevoked) {
            this.screenState.setValue(ScreenState.sessionRevoked());
            return;
        }
        // When this reports true, navigation carries the session-expired message and the server
        // check below is skipped.
        if (this.session.logoutIfStale()) {
            // the detail is a string resource id shown on arrival
            this.screenState.setValue(ScreenState.navigateWithDetail(currentDestination(), R.string.session_expired_message));
            return;
        }
        if (!this.session.isLoggedIn()) {
            navigateToDestination();
            return;
        }
        // Only a logged-in user reaches the server session check, which runs at 80 percent.
        this.screenState.setValue(ScreenState.loading(80));
        ((SessionApi) AppContainer.getInstance().getApiClientFactory().getApiRetrofit().create(SessionApi.class))
                .state()
                .enqueue(ApiCallback.reasonedResponse(new ApiCallback<SessionState>() {
                    @Override
                    public void onError(LoadError error) {
                        MutableLiveData state = null;
                        ScreenState next;
                        if (error.hasReason("session_revoked")) {
                            SplashViewModel.this.session.logout();
                            state = SplashViewModel.this.screenState;
                            next = ScreenState.sessionRevoked();
                        } else if (error.hasReason("login_required")) {
                            SplashViewModel.this.session.logout();
                            SplashViewModel.this.navigateToDestination();
                            return;
                        } else {
                            state = SplashViewModel.this.screenState;
                            next = ScreenState.error();
                        }
                        state.setValue(next);
                    }

                    @Override
                    public void onSuccess(SessionState state) {
                        SplashViewModel.this.session.saveApiBase(state.dedicatedApiBase);
                        // A server time of 0 or less leaves the clock offset unchanged.
                        if (state.serverTime > 0L) {
                            SplashViewModel.this.eventTracker.updateOffset(state.serverTime);
                        }
                        // The subscription status is requested without a callback, so navigation
                        // does not wait for it.
                        SplashViewModel.this.preferences.fetchActiveStatus(null);
                        SplashViewModel.this.navigateToDestination();
                    }
                }));
    }
}
