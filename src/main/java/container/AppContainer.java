/*
 * Builds, once per process, the shared object graph that screens reach through getInstance(). It
 * covers preferences and secure storage, session and integrity state, a caching DNS layer over
 * DNS-over-HTTPS and the system resolver, and the signing HTTP client factory with its
 * interceptors and certificate pinning. It also covers API-host selection and the repositories
 * built on top of all that. init() must run before getInstance(), and the constructor assigns
 * fields in dependency order, so many method references handed to collaborators read fields
 * assigned later and must not be invoked before construction ends. Push, TV remote, error
 * interceptor, device type and entitlements objects are instead created lazily under the
 * container's monitor.
 */
package container;

import com.zenledor.android.R;
import entitlements.DeviceType;
import entitlements.Entitlements;
import Feature.FeatureStore;

import access.AccessChecker;

import analytics.events.EventsApi;

import app.account2.ProfileCache;

import app.api.AuthRepository;
import app.api.CommentsRepository;
import app.api.DetailsRepository;
import api.DevicesApi;
import app.api.DownloadManager;
import app.api.FavoriteRatingRepository;
import app.api.FavoritesFolderRepository;
import app.api.HandoffRepository;
import app.api.LinksRepository;
import app.api.PairingRepository;
import app.api.PushRepository;
import app.api.ReportsRepository;
import app.api.SpeedTestRepository;
import app.api.SubscriptionRepository;
import app.api.TvRemoteRepository;
import app.api.TvSendRepository;
import app.api.WebLoginRepository;

import app.browse.CatalogRepository;
import app.browse.VideoMapper;

import billing.BillingRepository;
import billing.PendingPurchaseStore;

import data.AffiliateRepository;
import data.SupportRepository;

import app.dns.CachingDns;
import app.dns.DnsCache;
import app.dns.DnsServers;
import app.dns.DohDns;

import app.home.HomeApi;
import app.home.HomeParser;
import app.home.HomeRefresher;
import app.home.TextStyle;

import app.inbox.ServerHosts;

import app.index.SearchIndex;

import app.integrity.CertificatePinSet;
import app.integrity.InstallRegistrar;
import app.integrity.InstallStore;
import app.integrity.IntegrityEvaluator;
import app.integrity.ThreatReport;
import app.integrity.RootDetector;
import app.integrity.SecureStore;
import app.integrity.SecureStoreFactory;
import app.integrity.SslTrustConfig;

import app.json.JsonMapper;

import app.logout.LogoutController;

import app.network.ApiClientFactory;
import app.network.BaseUrlInterceptor;
import app.network.DnsFailoverInterceptor;
import app.network.ErrorDispatcher;
import app.network.ErrorInterceptor;
import app.network.GateController;
import app.network.KnownHostsStore;
import app.network.NetworkCallbacks;
import app.network.NetworkTypes;
import app.network.ServerClock;
import app.network.SignatureInterceptor;

import app.playback.PlaybackRepository;

import push.PushInboxScheduler;
import push.PushSettings;
import push.PushTokenManager;
import push.ShownPushStore;

import app.search.SearchRepository;

import app.session.SessionManager;

import app.splash.NavigationRules;

import app.settings2.DownloadSettings;
import app.settings2.HawkPreferenceStore;
import app.settings2.PreferenceStore;
import app.settings2.SharedPreferenceStore;

import app.tvremote.TvRemoteController;

import app.update.UpdateRepository;
import app.update.UpdateStore;

import app.util.Clock;
import app.util.NetworkUtil;
import app.util.UiThread;

import app.watch.WatchStore;
import app.watch.WatchSyncStore;

import com.zenledor.android.core.analytics.AnalyticsTracker;
import com.zenledor.android.core.analytics.NetworkEventInterceptor;
import com.zenledor.android.core.config.AppSettings;
import com.zenledor.android.core.network.domains.DomainBootstrapFetcher;
import com.zenledor.android.core.network.domains.DomainEnvelope;
import com.zenledor.android.core.network.domains.DomainFetcher;
import com.zenledor.android.core.network.domains.DomainManager;
import com.zenledor.android.core.network.domains.DomainRecordDecoder;
import com.zenledor.android.core.network.domains.DomainReporter;
import com.zenledor.android.core.network.domains.EnvelopeHolder;
import com.zenledor.android.core.network.domains.SignedEnvelopeDecoder;
import com.zenledor.android.core.push.PushNotifier;
import com.zenledor.android.core.push.PushReportFlushWorker;
import com.zenledor.android.core.push.PushReportTracker;
import com.zenledor.android.data.watch.WatchDatabase;
import com.zenledor.android.data.watch.WatchRepository;
import com.zenledor.android.data.watch.WatchSyncWorker;
import com.zenledor.android.data.watch.WatchSyncer;
import com.zenledor.android.feature.gate.GateActivity;
import com.zenledor.android.feature.speedtest.PreferredServerProvider;
import com.zenledor.android.feature.speedtest.SpeedProbeRunner;
import com.zenledor.android.feature.speedtest.SpeedResultStore;
import com.zenledor.android.feature.update.ForcedUpdateState;
import com.zenledor.android.feature.update.UpdateChecker;
import com.zenledor.android.network.apis.CatalogApi;
import com.zenledor.android.network.apis.DomainApi;
import com.zenledor.android.network.apis.InstallApi;
import com.zenledor.android.network.apis.ProfileApi;
import com.zenledor.android.network.apis.SearchSuggestApi;
import com.zenledor.android.network.apis.SiteDownloadsApi;
import com.zenledor.android.network.apis.UpdateApi;
import com.zenledor.android.network.apis.WatchApi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import okhttp3.CertificatePinner;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Dependency locator for the app. Owns the network infrastructure and
 * repositories shared by screens.
 */
public final class AppContainer {
    /**
     * Published once by init() under the class lock; volatile so the unlocked reads in init() and
     * getInstance() see a fully constructed container.
     */
    private static volatile AppContainer instance;

    /**
     * The fields from here through entitlements stay null until their synchronized getter first
     * runs, and they are only read or written inside those getters, under this container's
     * monitor.
     */
    private TvRemoteController tvRemoteController;
    private PushRepository pushRepository;
    private ShownPushStore shownPushStore;
    private PushSettings pushSettings;
    private PushReportTracker pushReportTracker;
    private PushTokenManager pushTokenManager;
    private ErrorInterceptor errorInterceptor;
    private DeviceType deviceType;
    private Entitlements entitlements;

    /**
     * One dispatcher, handed to the cached error interceptor and cleared by runCleanup.
     */
    private final ErrorDispatcher errorDispatcher = new ErrorDispatcher();
    /**
     * The gate of this process: closed by the gate screen, read by GateController before every
     * other screen.
     */
    private final GateController.GateStore gateStore = new GateController.GateStore() {
        // Null until the gate screen calls close(); volatile so a close() on one thread is seen by
        // currentReason() on another without locking.
        private volatile NavigationRules.GateReason reason;
        @Override public NavigationRules.GateReason currentReason() { return reason; }
        // Each close() replaces the stored reason with the one given.
        @Override public void close(NavigationRules.GateReason closedFor) { reason = closedFor; }
    };
    private final GateController.GateClient gateClient = new GateController.GateClient() {
        // BLOCKED maps to the blocked variant; every other reason, including null, maps to the
        // unofficial variant.
        @Override public Intent gateIntent(Context context, NavigationRules.GateReason reason) {
            return GateActivity.createIntent(context, reason == NavigationRules.GateReason.BLOCKED
                    ? GateActivity.GateVariant.BLOCKED : GateActivity.GateVariant.UNOFFICIAL);
        }
        // Inverse of gateIntent: null for any activity that is not a GateActivity, otherwise the
        // "gate_variant" extra is compared with the BLOCKED name, so a missing or different extra
        // counts as UNOFFICIAL.
        @Override public NavigationRules.GateReason reasonShownBy(Activity activity) {
            if (!(activity instanceof GateActivity)) return null;
            return GateActivity.GateVariant.BLOCKED.name().equals(activity.getIntent().getStringExtra("gate_variant"))
                    ? NavigationRules.GateReason.BLOCKED : NavigationRules.GateReason.UNOFFICIAL;
        }
    };
    /**
     * Holds the application context, not the context passed to init(), so the process-wide
     * singleton keeps no reference to an activity.
     */
    private final Context appContext;
    private final PreferenceStore preferenceStore;
    private final PreferenceStore hawkPreferences;
    private final AppSettings appSettings;
    private final FeatureStore featureStore;
    private final SecureStore secureStore;
    private final InstallStore installStore;
    private final SessionManager authStore;
    private final AccessChecker accessChecker;
    /**
     * FutureTask runs the evaluation once and keeps its outcome, so every completed
     * getIntegrityResult() call returns the same report.
     */
    private final FutureTask<ThreatReport> integrityTask;
    private final ServerClock serverClock;
    private final KnownHostsStore knownHostsStore;
    private final ForcedUpdateState forcedUpdateState;
    private final CachingDns cachingDns;
    private final ApiClientFactory apiClientFactory;
    private final SignedEnvelopeDecoder envelopeDecoder;
    private final EnvelopeHolder envelopeHolder;
    private final DomainReporter domainReporter;
    private final DomainManager domainManager;
    private final InstallRegistrar installRegistrar;
    private final AnalyticsTracker analyticsTracker;
    private final SubscriptionRepository subscriptionRepository;
    private final DetailsRepository detailsRepository;
    private final FavoriteRatingRepository favoriteRatingRepository;
    private final FavoritesFolderRepository favoritesFolderRepository;
    private final CommentsRepository commentsRepository;
    private final ReportsRepository reportsRepository;
    private final PlaybackRepository playbackRepository;
    private final LinksRepository linksRepository;
    private final CatalogRepository catalogRepository;
    private final UpdateRepository updateRepository;
    private final UpdateChecker updateChecker;
    private final SearchRepository searchRepository;
    private final ProfileCache profileCache;
    private final HomeRefresher homeRefresher;
    private final DevicesApi devicesRepository;
    private final TvRemoteRepository tvRemoteRepository;
    private final HandoffRepository handoffRepository;
    private final TvSendRepository tvSendRepository;
    private final BillingRepository bundleCodec;
    private final PendingPurchaseStore cleanupController;
    private final LogoutController logoutController;
    private final AffiliateRepository affiliateRepository;
    private final SupportRepository supportRepository;
    private final SearchIndex searchIndex;
    private final SpeedTestRepository speedTestRepository;
    private final SpeedResultStore speedResultStore;
    private final SpeedProbeRunner speedProbeRunner;
    private final PreferredServerProvider preferredServerProvider;
    private final DownloadManager downloadManager;
    private final WatchSyncStore watchSyncStore;
    private final WatchSyncer watchSyncer;
    private final WatchRepository watchRepository;
    private final AuthRepository authRepository;
    private final PairingRepository pairingRepository;
    private final WebLoginRepository webLoginRepository;

    private AppContainer(Context context) {
        this.appContext = context.getApplicationContext();
        preferenceStore = new SharedPreferenceStore(this.appContext);
        hawkPreferences = new HawkPreferenceStore();
        // Combines both preference stores; the secure-DNS flag, server URL and TV remote flag read
        // further down all come from it.
        appSettings = new AppSettings(preferenceStore, hawkPreferences);
        this.featureStore = new FeatureStore(this.appContext);
        // Created before the install store and session manager, which both take it.
        secureStore = SecureStoreFactory.create(this.appContext);
        installStore = new InstallStore(secureStore);
        authStore = new SessionManager(preferenceStore, secureStore);
        accessChecker = new AccessChecker(authStore, appSettings);
        // The integrity check runs on its own thread; getIntegrityResult() waits for it.
        integrityTask = new FutureTask<>(this::createIntegrityResult);
        // Started before any other wiring so evaluation overlaps the rest of construction;
        // whatever first asks for the report waits for it.
        new Thread(integrityTask, "integrity").start();
        // One clock, stored in preferences, shared by request signing, install registration and
        // the error interceptor.
        serverClock = new ServerClock(preferenceStore, Clock.SYSTEM_CLOCK);
        // Integrity status and validity are passed as method references rather than values, so
        // building the interceptor does not wait on the integrity thread; getDeviceType() is
        // called now and caches the device type.
        final SignatureInterceptor signatureInterceptor = new SignatureInterceptor(
                installStore,
                serverClock,
                authStore,
                "YOUR_APP_ID",
                "YOUR_API_USER",
                "YOUR_API_PASSWORD",
                this.featureStore.getAppVersion(),
                this::getIntegrityStatus,
                SignatureInterceptor.DEFAULT_NONCE_GENERATOR,
                this::isIntegrityValid,
                getDeviceType());
        // Known hosts feed every base-URL interceptor, the certificate pinner and the network
        // config version.
        knownHostsStore = new KnownHostsStore(preferenceStore);
        forcedUpdateState = new ForcedUpdateState(preferenceStore, AppContainer::getMinVersion);
        // Plain client used only for the DNS-over-HTTPS resolvers; it is built without cachingDns,
        // so those lookups do not go through the layer being built here.
        final OkHttpClient bootstrapClient = new OkHttpClient.Builder().build();
        final List dnsServers = DnsServers.DEFAULT_SERVERS;
        // Whether secure DNS is enabled and whether a network is connected are read through
        // suppliers rather than fixed at construction.
        cachingDns = new CachingDns(
                DnsServers.createDohDnsList(bootstrapClient, dnsServers),
                Dns.SYSTEM,
                new DnsCache(),
                Clock.SYSTEM_CLOCK,
                appSettings::isDnsSecure,
                CachingDns.newCheckExecutor(),
                new DohDns(bootstrapClient, dnsServers),
                this::hasNetworkAccess);
        NetworkCallbacks.runWhenConnected(this.appContext, cachingDns::reset);
        // Interceptors are supplied as a function rather than a list because buildInterceptors
        // reads domainManager and domainReporter, which are still null at this point; the network
        // config and a base-URL interceptor are built right away.
        apiClientFactory = new ApiClientFactory(appSettings, signatureInterceptor,
                this::buildInterceptors,
                createNetworkConfig(),
                createBaseUrlInterceptor(),
                cachingDns);
        // Built from the key material in ServerHosts and shared by the envelope holder and the
        // domain manager.
        envelopeDecoder = SignedEnvelopeDecoder.create(ServerHosts.ENVELOPE_KEY, ServerHosts.ENVELOPE_KEY_IDS);
        // Persists the current domain envelope; the network config reads its pins and issue time.
        envelopeHolder = new EnvelopeHolder(preferenceStore, envelopeDecoder);
        // Gets its DomainApi on demand through createDomainApi, which needs apiClientFactory
        // assigned above.
        domainReporter = new DomainReporter(preferenceStore, this::createDomainApi, Clock.SYSTEM_CLOCK);

        // Picks the API host from the stored envelope, known hosts, fetched and bootstrap results,
        // the session's dedicated API base and the built-in host list, doing its work on a
        // dedicated single thread.
        domainManager = new DomainManager(
                preferenceStore,
                envelopeHolder,
                knownHostsStore,
                this::createDomainFetcher,
                createBootstrapFetcher(),
                envelopeDecoder,
                authStore::getDedicatedApiBase,
                new DomainManager.DomainStore() {
                    // Stores the chosen host as the server URL, the same value every
                    // BaseUrlInterceptor from createBaseUrlInterceptor is given as its URL
                    // supplier.
                    @Override public void store(String host) { appSettings.setServerUrl(host); }
                    @Override public String get() { return appSettings.getServerUrl(); }
                },
                ServerHosts.API_HOSTS,
                this::createDomainApiForProbe,
                Clock.SYSTEM_CLOCK,
                Executors.newSingleThreadExecutor());

        // Reads the integrity report through a supplier, so registration waits on the integrity
        // thread only when it asks for the report.
        installRegistrar = new InstallRegistrar(this::createInstallApi,
                installStore,
                serverClock,
                this::getIntegrityResult,
                this.featureStore,
                getDeviceType());

        analyticsTracker = AnalyticsTracker.create(this.appContext,
                preferenceStore,
                authStore,
                installStore,
                this::createAnalyticsApi);

        // Repositories given apiClientFactory build their services from it; those given a
        // create...Api reference (catalog, update, search, profile, home, site downloads, watch)
        // call that method each time they need a service.
        subscriptionRepository = new SubscriptionRepository(apiClientFactory, authStore);
        detailsRepository = new DetailsRepository(apiClientFactory);
        favoriteRatingRepository = new FavoriteRatingRepository(apiClientFactory);
        favoritesFolderRepository = new FavoritesFolderRepository(apiClientFactory, authStore);
        commentsRepository = new CommentsRepository(apiClientFactory);
        reportsRepository = new ReportsRepository(apiClientFactory);
        playbackRepository = new PlaybackRepository(apiClientFactory);
        // The user agent is rebuilt from login state, user id and name on each supplier call, so
        // it follows sign-in and sign-out.
        linksRepository = new LinksRepository(apiClientFactory, this::buildUserAgent);
        catalogRepository = new CatalogRepository(this::createCatalogApi, preferenceStore, Clock.SYSTEM_CLOCK);
        updateRepository = new UpdateRepository(this::createUpdateApi,
                preferenceStore, new JsonMapper(), Clock.SYSTEM_CLOCK);
        // updateRepository is passed twice, filling two constructor parameters, and the same
        // object is exposed again by getUpdateStore().
        updateChecker = new UpdateChecker(updateRepository,
                updateRepository,
                forcedUpdateState,
                preferenceStore,
                AppContainer::getUpdateVersion,
                Clock.SYSTEM_CLOCK,
                authStore::isLoggedIn);
        // One mapper, built with the localized ongoing and ended series labels, is shared by
        // search and the home parser.
        final VideoMapper videoCardMapper = new VideoMapper(appContext.getString(R.string.series_status_ongoing),
                appContext.getString(R.string.series_status_ended));
        searchRepository = new SearchRepository(
                this::createSearchSuggestApi,
                catalogRepository,
                videoCardMapper,
                Clock.SYSTEM_CLOCK);
        // Adapts the session manager so the cache reads login state and user id at the moment it
        // asks.
        profileCache = new ProfileCache(
                this::createProfileApi,
                new ProfileCache.AuthState() {
                    @Override public boolean isSignedIn() { return authStore.isLoggedIn(); }
                    @Override public String getUserId() { return authStore.getUserId(); }
                },
                Clock.SYSTEM_CLOCK);
        // Home loading runs on its own single thread, and results are handed back through
        // UiThread.post.
        homeRefresher = new HomeRefresher(
                this::createHomeApi,
                new TextStyle(appContext),
                new HomeParser(videoCardMapper),
                Executors.newSingleThreadExecutor(),
                UiThread::post);
        devicesRepository = new DevicesApi(apiClientFactory);
        tvRemoteRepository = new TvRemoteRepository(apiClientFactory);
        handoffRepository = new HandoffRepository(apiClientFactory);
        tvSendRepository = new TvSendRepository(apiClientFactory);
        bundleCodec = new BillingRepository(apiClientFactory);
        cleanupController = new PendingPurchaseStore(preferenceStore, Clock.SYSTEM_CLOCK);
        logoutController = new LogoutController(apiClientFactory);
        affiliateRepository = new AffiliateRepository(apiClientFactory);
        supportRepository = new SupportRepository(apiClientFactory);
        searchIndex = new SearchIndex(apiClientFactory);
        speedTestRepository = new SpeedTestRepository(apiClientFactory, authStore::isLoggedIn);
        speedResultStore = new SpeedResultStore(preferenceStore, Clock.SYSTEM_CLOCK);
        // The probe runner reuses the factory's shared client instead of building its own.
        speedProbeRunner = new SpeedProbeRunner(apiClientFactory.getSharedClient());

        preferredServerProvider = new PreferredServerProvider(speedTestRepository, Clock.SYSTEM_CLOCK);

        downloadManager = new DownloadManager(
                appContext,
                new DownloadSettings(preferenceStore),
                appSettings,
                apiClientFactory::getUserAgentClient,
                forcedUpdateState::isForcedUpdate,
                authStore::isLoggedIn,
                this::createSiteDownloadsApi
        );
        // Must follow the downloadManager assignment: a bound method reference evaluates its
        // receiver now, so a null field here would throw NullPointerException.
        updateChecker.setOnForcedDone(downloadManager::refreshQueue);

        // The DAO is shared by the sync store and the syncer, and one single-thread executor by
        // the sync store and the repository, so their queued watch work runs one task at a time.
        final WatchStore watchDao = WatchDatabase.buildWatchDatabase(appContext).watchDao();
        final ExecutorService watchExecutor = Executors.newSingleThreadExecutor();
        // syncWatchData only schedules WatchSyncWorker; no sync happens inline.
        watchSyncStore = new WatchSyncStore(watchDao,
                authStore::isLoggedIn,
                this::syncWatchData,
                watchExecutor,
                Clock.SYSTEM_CLOCK);
        watchSyncer = new WatchSyncer(watchDao, this::createWatchApi,
                this::getWatchUserId);
        watchRepository = new WatchRepository(
                watchSyncStore,
                this::createWatchApi,
                this::getWatchUserId,
                preferenceStore,
                watchExecutor,
                Clock.SYSTEM_CLOCK);

        // runOnFeedback and runCleanup give the auth flow hooks into subscription, error, watch,
        // update and push state without AuthRepository holding those objects.
        authRepository = new AuthRepository(
                apiClientFactory,
                authStore,
                featureStore::getDeviceName,
                this::runOnFeedback,
                this::runCleanup);
        // Depends on authRepository, so it has to be built after it.
        pairingRepository = new PairingRepository(apiClientFactory, authRepository);
        webLoginRepository = new WebLoginRepository(apiClientFactory);

        // Logout cleanup
        authStore.addLogoutListener(watchRepository::clearAll);
        authStore.addLogoutListener(this::flushPushReports);
        authStore.addLogoutListener(downloadManager::refreshQueue);
        authStore.addLogoutListener(this::stopDownloads);
    }


    /**
     * Blocks, like every integrity accessor, until the background evaluation finishes; an
     * interrupted or failed wait is judged on the INTERRUPTED or FAILED report.
     */
    private boolean isIntegrityValid() {
        return getIntegrityResult().isTrusted();
    }

    /**
     * Null when signed out, so the watch syncer and repository never get a user id for a
     * logged-out session.
     */
    private String getWatchUserId() {
        return authStore.isLoggedIn() ? authStore.getUserId() : null;
    }

    private void syncWatchData() {
        WatchSyncWorker.schedule(appContext);
    }

    /**
     * nextStep runs after the subscription status fetch whether it succeeds or fails, because
     * RunnableStatusCallback runs it on both paths.
     */
    private void runOnFeedback(Runnable nextStep) {
        subscriptionRepository.fetchActiveStatus(new RunnableStatusCallback(this, nextStep));
    }

    /**
     * fetchToken goes through getPushTokenManager, which on first use also creates the push
     * repository and settings.
     */
    private void runCleanup() {
        getErrorDispatcher().clear();
        watchRepository.resetRefresh();
        updateChecker.stopPolling();
        getPushTokenManager().fetchToken();
    }

    /**
     * Both this logout listener and runCleanup ask for a new push token; this one also removes
     * stale notifications.
     */
    private void flushPushReports() {
        getPushTokenManager().fetchToken();
        PushNotifier.clearStaleNotifications(appContext);
    }

    private void stopDownloads() {
        cleanupController.run();
    }

    private static int getMinVersion() {
        return 10200;
    }

    private boolean hasNetworkAccess() {
        return NetworkUtil.isNetworkConnected(appContext);
    }

    /**
     * Each call builds a new list in this order: base URL, error handling, analytics, DNS
     * failover. The base-URL and failover interceptors are new each time, while the error
     * interceptor is the single cached one; the network type is detected once, when the list is
     * built.
     */
    private List buildInterceptors(ApiClientFactory factory) {
        return Arrays.asList(new Interceptor[]{createBaseUrlInterceptor(),
                getErrorInterceptor(),
                new NetworkEventInterceptor(getAnalyticsTracker()),
                new DnsFailoverInterceptor(
                        getDomainManager(), getDomainReporter(),
                        NetworkTypes.detectNetworkType(appContext), cachingDns::isHostPoisoned, Clock.SYSTEM_CLOCK)});
    }

    /**
     * Same call as createDomainApiForProbe; the reporter and the domain manager each get their own
     * supplier.
     */
    private DomainApi createDomainApi() {
        return apiClientFactory.createApi(DomainApi.class);
    }

    /**
     * Each call makes a new fetcher on the factory's base client with a fixed test path and app
     * id, posting through UiThread.post.
     */
    private DomainFetcher createDomainFetcher() {
        return new DomainFetcher(apiClientFactory.getBaseClient(), "api/v1/test", "YOUR_APP_ID", UiThread::post
        );
    }

    private DomainApi createDomainApiForProbe() {
        return apiClientFactory.createApi(DomainApi.class);
    }

    /**
     * Runs during construction, after apiClientFactory exists. Returns null when there are no CDN
     * hosts and no bootstrap domain; an empty domain only drops the DNS source, so for example two
     * CDN hosts and no domain give a fetcher with just the CDN list.
     */
    private DomainBootstrapFetcher createBootstrapFetcher() {
        String bootstrapDomain = ServerHosts.BOOTSTRAP_DOMAIN;
        DomainBootstrapFetcher.BootstrapSource domainSource = bootstrapDomain.isEmpty() ? null :
                () -> resolveDomainUrl(bootstrapDomain);
        List cdnHosts = ServerHosts.CDN_HOSTS;
        if (cdnHosts.isEmpty() && domainSource == null) return null;
        return new DomainBootstrapFetcher(apiClientFactory.getSharedClient(), cdnHosts, domainSource);
    }

    /**
     * The only service here built with createUnsignedApi; every other API goes through createApi.
     */
    private InstallApi createInstallApi() {
        return apiClientFactory.createUnsignedApi(InstallApi.class);
    }

    /**
     * Registered as the push token manager's token-changed listener.
     */
    private void scheduleInboxPoll() {
        PushInboxScheduler.scheduleInboxPoll(appContext);
    }

    /**
     * Enqueue errors are swallowed so a failed scheduling does not propagate into
     * PushReportTracker.
     */
    private void flushPushWorker() {
        try { PushReportFlushWorker.enqueue(appContext); }
        catch (RuntimeException flushFailed) {
            // A failed scheduling attempt is ignored.
        }
    }

    /**
     * Throws until init() has published an instance; it never constructs one itself.
     */
    public static AppContainer getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AppContainer.init() has not been called");
        }
        return instance;
    }

    /**
     * Each call makes a new interceptor; all of them read the host from appSettings.getServerUrl,
     * the value DomainManager's store writes.
     */
    private BaseUrlInterceptor createBaseUrlInterceptor() {
        return new BaseUrlInterceptor(
                getKnownHostsStore(),
                appSettings::getServerUrl);
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two racing callers from both constructing. Later calls, whatever context
     * they pass, change nothing.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (AppContainer.class) {
                if (instance == null) {
                    instance = new AppContainer(context);
                }
            }
        }
    }

    /**
     * Resolves the bootstrap domain through cachingDns's delegate lookup each time the source is
     * invoked, then decodes the returned record with DomainRecordDecoder.
     */
    private String resolveDomainUrl(String bootstrapDomain) {
        return DomainRecordDecoder.decode(cachingDns.delegateLookup(bootstrapDomain));
    }

    /**
     * Trust config and the built-in pins are made once. The pinner is rebuilt on every
     * getProtocol() call, so new envelope pins or known hosts apply without recreating
     * this config. Because it reads envelopeHolder, it must not be called before that field is
     * assigned.
     */
    private ApiClientFactory.NetworkConfig createNetworkConfig() {
        // Built once per config, so every getCacheEntry() returns this same trust config.
        final SslTrustConfig trustConfig = SslTrustConfig.create(appContext);
        final CertificatePinSet pinSet = CertificatePinSet.createWithPins(ServerHosts.CERTIFICATE_PINS);
        return new ApiClientFactory.NetworkConfig() {
            @Override public SslTrustConfig getCacheEntry() { return trustConfig; }
            @Override public CertificatePinner getProtocol() {
                // With no envelope, null pins are passed and withPinsOrFallback has only the
                // built-in set to use; the pinner is then built for the current known hosts.
                DomainEnvelope dom = envelopeHolder.getEnvelope();
                return CertificatePinSet
                        .withPinsOrFallback(dom == null ? null : dom.pins, pinSet)
                        .buildCertificatePinner(knownHostsStore.getHosts());
            }
            // Changes whenever the known hosts or the domain envelope change.
            @Override public long getVersion() {
                DomainEnvelope dom = envelopeHolder.getEnvelope();
                // Example: known-hosts version 3 with an envelope issued at 1700 gives 3 * 1000003
                // + 1700 = 3001709; with no envelope the value is 3000009.
                return knownHostsStore.getVersion() * 1000003L + (dom == null ? 0L : dom.issuedAt);
            }
        };
    }

    private ThreatReport createIntegrityResult() {
        // Runs once, on the integrity thread; the root-detection config also carries whether the
        // secure store uses its fallback cipher.
        return IntegrityEvaluator.evaluate(
                RootDetector.createConfig(appContext, secureStore.usesFallbackCipher()),
                "7f4152d4078d1e439c9456a21092e4781158ccd17f29ba64dbe01fb8571ac04c",
                true
        );
    }

    /**
     * Blocks on the integrity task; the signature interceptor reads it only through its method
     * reference.
     */
    private int getIntegrityStatus() {
        return getIntegrityResult().getStatusCode();
    }

    private EventsApi createAnalyticsApi() {
        return apiClientFactory.createApi(EventsApi.class);
    }

    private String buildUserAgent() {
        return LinksRepository.buildUserAgent(authStore.isLoggedIn(), authStore.getUserId(), authStore.getName());
    }

    private CatalogApi createCatalogApi() {
        return apiClientFactory.createApi(CatalogApi.class);
    }

    private UpdateApi createUpdateApi() {
        return apiClientFactory.createApi(UpdateApi.class);
    }

    private static int getUpdateVersion() {
        return 10200;
    }

    private SearchSuggestApi createSearchSuggestApi() {
        return apiClientFactory.createApi(SearchSuggestApi.class);
    }

    private ProfileApi createProfileApi() {
        return apiClientFactory.createApi(ProfileApi.class);
    }

    private HomeApi createHomeApi() {
        return apiClientFactory.createApi(HomeApi.class);
    }

    private SiteDownloadsApi createSiteDownloadsApi() {
        return apiClientFactory.createApi(SiteDownloadsApi.class);
    }

    private WatchApi createWatchApi() {
        return apiClientFactory.createApi(WatchApi.class);
    }

    public AccessChecker getAccessChecker() {
        return accessChecker;
    }

    public SearchIndex getSearchIndex() {
        return searchIndex;
    }

    public AnalyticsTracker getAnalyticsTracker() {
        return analyticsTracker;
    }

    public ApiClientFactory getApiClientFactory() {
        return apiClientFactory;
    }

    public Context getAppContext() {
        return appContext;
    }

    public AuthRepository getAuthRepository() {
        return authRepository;
    }

    public CatalogRepository getCatalogRepository() {
        return catalogRepository;
    }

    public ServerClock getServerClock() {
        return serverClock;
    }

    public CommentsRepository getCommentsRepository() {
        return commentsRepository;
    }

    public LinksRepository getLinksRepository() {
        return linksRepository;
    }

    public DetailsRepository getDetailsRepository() {
        return detailsRepository;
    }

    public PairingRepository getPairingRepository() {
        return pairingRepository;
    }

    public FeatureStore getFeatureStore() {
        return featureStore;
    }

    public PendingPurchaseStore getCleanupController() {
        return cleanupController;
    }

    /**
     * The constructor already calls this twice, so after construction it returns the value cached
     * then.
     */
    public synchronized DeviceType getDeviceType() {
        if (deviceType == null) {
            deviceType = DeviceType.of(appContext);
        }
        return deviceType;
    }

    public BillingRepository getBundleCodec() {
        return bundleCodec;
    }

    public HandoffRepository getHandoffRepository() {
        return handoffRepository;
    }

    public PreferredServerProvider getPreferredServerProvider() {
        return preferredServerProvider;
    }

    public SignedEnvelopeDecoder getEnvelopeDecoder() {
        return envelopeDecoder;
    }

    public PreferenceStore getPreferenceStore() {
        return preferenceStore;
    }

    public EnvelopeHolder getEnvelopeHolder() {
        return envelopeHolder;
    }

    public ProfileCache getProfileCache() {
        return profileCache;
    }

    public DomainReporter getDomainReporter() {
        return domainReporter;
    }

    /**
     * Created on the first call; getPushTokenManager also goes through here, so both share one
     * repository.
     */
    public synchronized PushRepository getPushRepository() {
        if (pushRepository == null) {
            pushRepository = new PushRepository(apiClientFactory);
        }
        return pushRepository;
    }

    public DomainManager getDomainManager() {
        return domainManager;
    }

    public synchronized ShownPushStore getShownPushStore() {
        if (shownPushStore == null) {
            shownPushStore = new ShownPushStore(preferenceStore);
        }
        return shownPushStore;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * Holding the container's monitor, it creates the repository and settings through their own
     * synchronized getters, which re-enter the same lock, and registers scheduleInboxPoll as the
     * token-changed listener only when the manager is first created.
     */
    public synchronized PushTokenManager getPushTokenManager() {
        if (pushTokenManager == null) {
            (pushTokenManager = PushTokenManager.create(appContext, getPushRepository(), getPushSettings(), preferenceStore))
                    .setTokenChangedListener(this::scheduleInboxPoll);
        }
        return pushTokenManager;
    }

    public FavoriteRatingRepository getFavoriteRatingRepository() {
        return favoriteRatingRepository;
    }

    /**
     * flushPushWorker is the tracker's flush hook; its enqueue failures are swallowed there.
     */
    public synchronized PushReportTracker getPushReportTracker() {
        if (pushReportTracker == null) {
            pushReportTracker = new PushReportTracker(preferenceStore, this::flushPushWorker);
        }
        return pushReportTracker;
    }

    public FavoritesFolderRepository getFavoritesFolderRepository() {
        return favoritesFolderRepository;
    }

    public ErrorDispatcher getErrorDispatcher() {
        return errorDispatcher;
    }

    public GateController.GateStore getGateStore() {
        return gateStore;
    }

    public GateController.GateClient getGateClient() {
        return gateClient;
    }

    /**
     * Derived from the cached device type, so once computed it stays fixed for the process.
     */
    public synchronized Entitlements getEntitlements() {
        if (entitlements == null) {
            entitlements = Entitlements.from(getDeviceType());
        }
        return entitlements;
    }

    /**
     * One instance per container, reused by every list from buildInterceptors; its base URL comes
     * from a separate BaseUrlInterceptor that reads the same stored server URL.
     */
    public synchronized ErrorInterceptor getErrorInterceptor() {
        if (errorInterceptor == null) {
            BaseUrlInterceptor baseUrlInterceptor = createBaseUrlInterceptor();
            errorInterceptor = new ErrorInterceptor(serverClock, installRegistrar, errorDispatcher, baseUrlInterceptor::getBaseUrl);
        }
        return errorInterceptor;
    }

    public PlaybackRepository getPlaybackRepository() {
        return playbackRepository;
    }

    public ReportsRepository getReportsRepository() {
        return reportsRepository;
    }

    public SearchRepository getSearchRepository() {
        return searchRepository;
    }

    public WebLoginRepository getWebLoginRepository() {
        return webLoginRepository;
    }

    public SessionManager getAuthStore() {
        return authStore;
    }

    public HomeRefresher getHomeRefresher() {
        return homeRefresher;
    }

    public AppSettings getAppSettings() {
        return appSettings;
    }

    public synchronized PushSettings getPushSettings() {
        if (pushSettings == null) {
            pushSettings = new PushSettings(preferenceStore);
        }
        return pushSettings;
    }

    public SpeedProbeRunner getSpeedProbeRunner() {
        return speedProbeRunner;
    }

    public InstallStore getInstallStore() {
        return installStore;
    }

    public SpeedResultStore getSpeedResultStore() {
        return speedResultStore;
    }

    public InstallRegistrar getInstallRegistrar() {
        return installRegistrar;
    }

    public SpeedTestRepository getSpeedTestRepository() {
        return speedTestRepository;
    }

    /**
     * Waits for the integrity thread. An interrupt restores the thread's interrupt flag and
     * returns INTERRUPTED without touching the task, so a later call waits again; any other
     * exception, such as the evaluation throwing, yields FAILED.
     */
    public ThreatReport getIntegrityResult() {
        try {
            return integrityTask.get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return ThreatReport.INTERRUPTED;
        } catch (Exception failed) {
            return ThreatReport.FAILED;
        }
    }

    public SubscriptionRepository getSubscriptionRepository() {
        return subscriptionRepository;
    }

    public KnownHostsStore getKnownHostsStore() {
        return knownHostsStore;
    }

    public LogoutController getLogoutController() {
        return logoutController;
    }

    public AffiliateRepository getAffiliateRepository() {
        return affiliateRepository;
    }

    public SupportRepository getSupportRepository() {
        return supportRepository;
    }

    public DevicesApi getDevicesRepository() {
        return devicesRepository;
    }

    public TvRemoteRepository getTvRemoteRepository() {
        return tvRemoteRepository;
    }

    /**
     * Creates the controller and attaches one process lifecycle observer only on the first call.
     * An observer added while the app is already started receives onStart at once, so the
     * foreground flag is set immediately.
     */
    public synchronized TvRemoteController getTvRemoteController() {
        if (tvRemoteController == null) {
            final TvRemoteController controller = tvRemoteController =
                    TvRemoteController.create(tvRemoteRepository, appSettings::isTvRemoteEnabled, authStore::isLoggedIn);
            // Tells the controller whether the app is in the foreground.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onStart(LifecycleOwner owner) {
                    controller.setForeground(true);
                }

                @Override
                public void onStop(LifecycleOwner owner) {
                    controller.setForeground(false);
                }
            });
        }
        return tvRemoteController;
    }

    public ForcedUpdateState getForcedUpdateState() {
        return forcedUpdateState;
    }

    /**
     * Returns the update repository itself, exposed through its UpdateStore type.
     */
    public UpdateStore getUpdateStore() {
        return updateRepository;
    }

    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    public WatchSyncStore getWatchSyncStore() {
        return watchSyncStore;
    }

    public WatchRepository getWatchRepository() {
        return watchRepository;
    }

    public WatchSyncer getWatchSyncer() {
        return watchSyncer;
    }

    public TvSendRepository getTvSendRepository() {
        return tvSendRepository;
    }
}
