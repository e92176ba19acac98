package app.network;

import okhttp3.CertificatePinner;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.integrity.SslTrustConfig;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.zenledor.android.core.config.AppSettings;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Creates and caches application-wide HTTP clients and Retrofit API clients.
 */
public class ApiClientFactory {

    /**
     * Provider that adds no interceptors.
     */
    public static final InterceptorProvider NO_INTERCEPTORS = factory -> noInterceptors(factory);

    /**
     * Configuration without custom TLS settings, using the default certificate pinner.
     */
    public static final NetworkConfig DEFAULT_CONFIG = new NetworkConfig() {
        @Override
        public SslTrustConfig getCacheEntry() {
            return null;
        }

        @Override
        public CertificatePinner getProtocol() {
            return CertificatePinner.DEFAULT;
        }

        // The version never changes, so clients built from this config are created once and
        // reused.
        @Override
        public long getVersion() {
            return 0L;
        }
    };

    private final AppSettings settings;
    /**
     * Added to the cached and interceptor clients through withCache, but not to the user-agent
     * client.
     */
    private final SignatureInterceptor cache;
    private final InterceptorProvider interceptorProvider;
    private final NetworkConfig configProvider;
    private final Interceptor customInterceptor;
    /**
     * Built once with 20 s connect and 30 s read time-outs; the config-dependent clients are
     * derived from it.
     */
    private final OkHttpClient defaultClient;
    private Retrofit cachedApiRetrofit;
    private String cachedApiUrl;
    private List networkInterceptors;
    private OkHttpClient baseClient;
    private OkHttpClient cachedClient;
    private OkHttpClient interceptorClient;
    private OkHttpClient userAgentClient;
    private Retrofit apiRetrofit;
    private String apiUrl;
    /**
     * Long.MIN_VALUE until the first refresh; a null baseClient also forces that refresh.
     */
    private long configVersion = Long.MIN_VALUE;

    public ApiClientFactory(AppSettings settings, SignatureInterceptor cache, InterceptorProvider interceptorProvider, NetworkConfig configProvider, Interceptor customInterceptor, Dns dns) {
        this.settings = settings;
        this.cache = cache;
        this.interceptorProvider = interceptorProvider;
        this.configProvider = configProvider;
        this.customInterceptor = customInterceptor;

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);
        if (dns != null) {
            builder.dns(dns);
        }
        defaultClient = builder.build();
    }

    private static Retrofit buildRetrofit(String baseUrl, OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                // Callbacks on the main thread, as Retrofit does on a device, also where it runs on a plain JVM.
                .callbackExecutor(app.util.UiThread::post)
                .build();
    }

    private static Response addUserAgent(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // A User-Agent the caller already set is kept; only requests without one get the default.
        if (request.header("User-Agent") != null) {
            return chain.proceed(request);
        }
        Request updated = request.newBuilder()
                .header("User-Agent", "exoplayer")
                .build();
        return chain.proceed(updated);
    }

    private static List noInterceptors(ApiClientFactory ignored) {
        return Collections.emptyList();
    }

    /**
     * Rebuilds derived clients when the network configuration version changes.
     */
    private void refreshClients() {
        long configVersion = configProvider.getVersion();
        // Rebuild only when nothing has been built yet or the config reports a new version.
        if (baseClient != null && configVersion == this.configVersion) return;

        // The 8 s connect time-out overrides the 20 s of the default client; the 30 s read
        // time-out and the DNS carry over.
        OkHttpClient.Builder builder = defaultClient.newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS);
        SslTrustConfig pin = configProvider.getCacheEntry();
        // A null entry keeps the platform TLS defaults.
        if (pin != null) {
            builder.sslSocketFactory(pin.getSocketFactory(), pin.getTrustManager());
        }
        builder.certificatePinner(configProvider.getProtocol());
        baseClient = builder.build();
        // Depends on baseClient, so it must be rebuilt in the same step to carry the new TLS
        // settings.
        cachedClient = withCache(baseClient.newBuilder()).build();
        // Derived clients are rebuilt lazily from the new base.
        interceptorClient = null;
        userAgentClient = null;
        this.configVersion = configVersion;
    }

    /**
     * Adds the signature interceptor to a client configuration builder.
     *
     * @param builder Client configuration builder.
     * @return The same builder.
     */
    private OkHttpClient.Builder withCache(OkHttpClient.Builder builder) {
        return builder.addInterceptor(cache);
    }

    /**
     * Independent of the network config: no custom TLS, no pinner, no interceptors; the same
     * instance as getSharedClient.
     */
    public OkHttpClient getDefaultClient() {
        return defaultClient;
    }

    /**
     * Synchronized so the refresh and the read see one consistent set of clients.
     */
    public synchronized OkHttpClient getCachedClient() {
        refreshClients();
        return cachedClient;
    }

    /**
     * Creates a Retrofit-backed API service implementation from an interface.
     *
     * @param apiClass Retrofit API interface type.
     * @return Retrofit service proxy.
     */
    public <T> T createApi(Class<T> apiClass) {
        // Goes through getApiRetrofit, so the proxy follows server url and config changes made
        // before this call.
        return getApiRetrofit().create(apiClass);
    }

    /**
     * Creates a Retrofit proxy on the base client, without the signature and the other
     * interceptors; used for install registration, which must work before there is anything to
     * sign with.
     */
    public synchronized <T> T createUnsignedApi(Class<T> apiClass) {
        return buildRetrofit(settings.getServerUrl() + "api/v1/", getBaseClient()).create(apiClass);
    }

    /**
     * Creates a Retrofit proxy backed by the cached client, reusing the Retrofit instance while the
     * server url and client stay the same.
     *
     * @param apiClass Retrofit API interface type.
     * @return Retrofit service proxy.
     */
    public synchronized Object createCachedApi(Class apiClass) {
        // Ends with a slash, as Retrofit requires of a base url.
        String serverUrl = settings.getServerUrl() + "api/v1/";
        OkHttpClient client = getCachedClient();
        // The identity check catches a client rebuilt after a config change, since an existing
        // Retrofit keeps its old client.
        if (cachedApiRetrofit == null || !serverUrl.equals(cachedApiUrl) || cachedApiRetrofit.callFactory() != client) {
            cachedApiRetrofit = buildRetrofit(serverUrl, client);
            cachedApiUrl = serverUrl;
        }
        return cachedApiRetrofit.create(apiClass);
    }

    /**
     * Returns the network client containing provider-supplied interceptors.
     */
    public synchronized OkHttpClient getInterceptorClient() {
        refreshClients();
        if (interceptorClient == null) {
            // Asked once for the factory's lifetime; the same list is reused after every config
            // change.
            if (networkInterceptors == null) {
                // Called while holding this factory's lock.
                networkInterceptors = interceptorProvider.provide(this);
            }
            OkHttpClient.Builder builder = baseClient.newBuilder();
            for (Interceptor interceptor : (List<Interceptor>) networkInterceptors) {
                builder.addInterceptor(interceptor);
            }
            // Provider interceptors run before the signature interceptor, because withCache adds
            // it last.
            interceptorClient = withCache(builder).build();
        }
        return interceptorClient;
    }

    /**
     * Returns the media client with longer time-outs, retry on connection failure and a default
     * user agent.
     */
    public synchronized OkHttpClient getUserAgentClient() {
        refreshClients();
        if (userAgentClient == null) {
            // Starts from the base client, so it keeps the TLS settings and pinner but not the
            // signature interceptor.
            OkHttpClient.Builder builder = baseClient.newBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true);
            if (customInterceptor != null) {
                builder.addInterceptor(customInterceptor);
            }
            // Added after customInterceptor, so the custom one sees the request before the default
            // User-Agent is set.
            builder.addInterceptor(ApiClientFactory::addUserAgent);
            userAgentClient = builder.build();
        }
        return userAgentClient;
    }

    public OkHttpClient getSharedClient() {
        return defaultClient;
    }

    public synchronized OkHttpClient getBaseClient() {
        refreshClients();
        return baseClient;
    }

    /**
     * Returns the API Retrofit instance built on the interceptor client, rebuilt when the server url
     * or the client changes.
     */
    public synchronized Retrofit getApiRetrofit() {
        String serverUrl = settings.getServerUrl() + "api/v1/";
        OkHttpClient client = getInterceptorClient();
        // Same identity check as createCachedApi: a rebuilt interceptor client forces a new
        // Retrofit.
        if (apiRetrofit == null || !serverUrl.equals(apiUrl) || apiRetrofit.callFactory() != client) {
            apiRetrofit = buildRetrofit(serverUrl, client);
            apiUrl = serverUrl;
        }
        return apiRetrofit;
    }

    /**
     * Supplies the interceptors added to the interceptor client; asked once, on first use.
     */
    public interface InterceptorProvider {
        /**
         * Called on the first getInterceptorClient call, with this factory; the result is cast to
         * a list of Interceptor.
         */
        List provide(ApiClientFactory factory);
    }

    /**
     * Supplies derived network client settings.
     */
    public interface NetworkConfig {
        /**
         * A value different from the last one seen makes the factory rebuild its clients on next
         * use.
         */
        long getVersion();

        SslTrustConfig getCacheEntry();

        CertificatePinner getProtocol();
    }
}
