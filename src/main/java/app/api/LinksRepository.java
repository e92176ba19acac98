/*
 * Fetches the links for a movie, a season or an episode through a proxy whose client sets the
 * User-Agent header, rebuilt whenever the factory's Retrofit changes. Each request is first
 * checked against an in-memory cache keyed by movieKey, seasonKey or episodeKey; a hit younger
 * than MAX_AGE_MS is answered asynchronously on the main thread and no network call is made. Only
 * answers that pass reasonedResponse are cached, and invalidate drops a single key.
 */
package app.api;

import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import app.network.ApiCallback;
import app.network.ApiClientFactory;

import com.zenledor.android.models.links.LinksResponse;
import com.zenledor.android.network.apis.LinksApi;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * Fetches the links of a movie, a season or an episode. Successful answers are kept in memory
 * under movieKey/seasonKey/episodeKey until they are invalidated or grow old, because the file
 * addresses they hold expire on the server.
 */
public class LinksRepository {

    /**
     * Thirty minutes: 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long MAX_AGE_MS = 30 * 60 * 1000L;

    private final ApiClientFactory apiClientFactory;
    private final Supplier<String> userAgent;
    /**
     * Concurrent, because entries are written from network callbacks while requests read them.
     */
    private final Map<String, CachedLinks> cache = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Retrofit baseRetrofit;
    /**
     * The proxy built from baseRetrofit; both are replaced together inside api().
     */
    private LinksApi api;

    public LinksRepository(ApiClientFactory apiClientFactory, Supplier<String> userAgent) {
        this.apiClientFactory = apiClientFactory;
        this.userAgent = userAgent;
    }

    /**
     * The user agent sent with link requests: the signed-in user's id and name, or "guest". The
     * name is URL-encoded because header values must be ASCII.
     */
    public static String buildUserAgent(boolean loggedIn, String userId, String name) {
        if (!loggedIn) {
            // A signed-out user sends only the guest marker, with no id or name.
            return "Android; guest";
        }
        String encodedName;
        try {
            // URLEncoder writes a space as + and non-ASCII as UTF-8 escapes, so "Ana María"
            // becomes "Ana+Mar%C3%ADa"; a null name gives an empty name.
            encodedName = URLEncoder.encode(name == null ? "" : name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedName = "";
        }
        // The user id is inserted as it stands, without encoding.
        return "Android; uid=" + userId + "; name=" + encodedName;
    }

    public static String movieKey(String id) {
        // The prefixes "m:", "s:" and "e:" keep the three key kinds apart: seasonKey("42", 3) is
        // "s:42:3" and episodeKey("42", 3) is "e:42:3".
        return "m:" + id;
    }

    public static String seasonKey(String id, long seasonId) {
        return "s:" + id + ":" + seasonId;
    }

    public static String episodeKey(String id, long episodeId) {
        return "e:" + id + ":" + episodeId;
    }

    public void invalidate(String key) {
        cache.remove(key);
    }

    public Call movieLinks(String id, ApiCallback<LinksResponse> callback) {
        String key = movieKey(id);
        // A cache hit returns null instead of a Call, so callers must handle a null Call when they
        // want to cancel.
        return cached(key, callback) ? null : enqueue(key, api().movie("movie", id), callback);
    }

    public Call seasonLinks(String id, long seasonId, ApiCallback<LinksResponse> callback) {
        String key = seasonKey(id, seasonId);
        return cached(key, callback) ? null : enqueue(key, api().season("series", id, seasonId), callback);
    }

    public Call episodeLinks(String id, long episodeId, ApiCallback<LinksResponse> callback) {
        String key = episodeKey(id, episodeId);
        return cached(key, callback) ? null : enqueue(key, api().episode("series", id, episodeId), callback);
    }

    /** The season's links, as the episode list asks for them. */
    public Call loadSeasonLinks(String id, long seasonId, ApiCallback<LinksResponse> callback) {
        return seasonLinks(id, seasonId, callback);
    }

    /**
     * Answers from the cache on the next main-loop turn, as a network answer would arrive.
     */
    private boolean cached(String key, ApiCallback<LinksResponse> callback) {
        CachedLinks entry = cache.get(key);
        // An expired entry is removed here: one stored 31 minutes ago is 1,860,000 ms old, above
        // 1,800,000, so it is dropped and the links are fetched again.
        if (entry == null || System.currentTimeMillis() - entry.storedAt > MAX_AGE_MS) {
            cache.remove(key);
            return false;
        }
        // Posting keeps a cached answer asynchronous, like a network one, and uses the entry read
        // above even if the key is invalidated before the post runs.
        mainHandler.post(() -> callback.onSuccess(entry.response));
        return true;
    }

    private Call enqueue(String key, Call<LinksResponse> call, ApiCallback<LinksResponse> callback) {
        // Wrapped in reasonedResponse, so a flagged error goes to onError and is never cached.
        call.enqueue(ApiCallback.reasonedResponse(new ApiCallback<LinksResponse>() {
            @Override
            public void onSuccess(LinksResponse response) {
                // The answer is stored before the caller hears of it, so a request made from
                // inside onSuccess already hits the cache.
                cache.put(key, new CachedLinks(response, System.currentTimeMillis()));
                callback.onSuccess(response);
            }

            @Override
            public void onError(app.network.LoadError error) {
                callback.onError(error);
            }
        }));
        return call;
    }

    /**
     * The API proxy on a client that adds the user agent; rebuilt whenever the factory hands out a
     * new Retrofit (server or client change).
     */
    private synchronized LinksApi api() {
        Retrofit base = apiClientFactory.getApiRetrofit();
        // An identity comparison: any new Retrofit from the factory forces a rebuild, even one
        // with the same settings.
        if (api == null || base != baseRetrofit) {
            // Expects the base call factory to be an OkHttpClient; the copy keeps its settings and
            // adds one interceptor.
            OkHttpClient client = ((OkHttpClient) base.callFactory()).newBuilder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header("User-Agent", userAgent.get())
                            .build()))
                    .build();
            api = base.newBuilder().client(client).build().create(LinksApi.class);
            baseRetrofit = base;
        }
        return api;
    }

    /**
     * A cached answer and the wall-clock time it was stored, compared against MAX_AGE_MS.
     */
    private static final class CachedLinks {
        final LinksResponse response;
        final long storedAt;

        CachedLinks(LinksResponse response, long storedAt) {
            this.response = response;
            this.storedAt = storedAt;
        }
    }
}
