/*
 * Keeps the last profile summary in memory for the signed-in user and decides when it must be
 * fetched again. getValidSummary returns the cached value only while the current user id matches
 * the one recorded on the last successful fetch. isStale adds a 60-second age check to that.
 * fetchSummary either answers from the cache or enqueues a request whose success callback updates
 * all cached state together. invalidate backdates the fetch time so the next fetch goes to the
 * network.
 */
package app.account2;

import retrofit2.Call;
import app.network.ApiCallback;
import app.network.LoadError;
import app.util.Clock;

import com.zenledor.android.network.apis.ProfileApi;
import com.zenledor.android.network.model.profile.ProfileSummary;

public class ProfileCache {
    // A cached summary older than this is fetched again
    private static final long STALE_MS = 60 * 1000;
    private final ProfileApiProvider apiProvider;
    private final AuthState authState;
    private final Clock clock;
    private ProfileSummary cachedSummary;
    private long lastFetchTime;
    private String lastUserId = "";

    public interface ProfileApiProvider {
        ProfileApi get();
    }

    public interface AuthState {
        boolean isSignedIn();

        String getUserId();
    }

    public ProfileCache(ProfileApiProvider apiProvider, AuthState authState, Clock clock) {
        this.apiProvider = apiProvider;
        this.authState = authState;
        this.clock = clock;
    }

    public ProfileSummary getValidSummary() {
        // Tying the summary to a user id keeps a previous account's data from being shown after
        // switching users.
        return (authState.isSignedIn() && authState.getUserId().equals(lastUserId)) ? cachedSummary : null;
    }

    public void clear() {
        cachedSummary = null;
        lastUserId = "";
    }

    public void invalidate() {
        // Backdating makes the age check true at once, e.g. now 100000 gives lastFetchTime 40000,
        // a difference of 60000 ≥ STALE_MS.
        lastFetchTime = clock.now() - STALE_MS;
    }

    public boolean isStale() {
        return getValidSummary() == null || clock.now() - lastFetchTime >= STALE_MS;
    }

    /**
     * Returns null without calling back when signed out, and returns null after calling back
     * synchronously when the cache is fresh. Only a real request is returned, so the caller can
     * cancel it.
     */
    public Call<ProfileSummary> fetchSummary(ApiCallback callback) {
        if (!authState.isSignedIn()) {
            return null;
        }
        if (!isStale()) {
            callback.onSuccess(cachedSummary);
            return null;
        }
        // Captured before the request so the result is recorded against the user who asked for it.
        String userId = authState.getUserId();
        Call<ProfileSummary> call = apiProvider.get().summary();
        call.enqueue(ApiCallback.reasonedResponse(new ApiCallback<ProfileSummary>() {
            @Override
            public void onSuccess(ProfileSummary summary) {
                cachedSummary = summary;
                lastUserId = userId;
                lastFetchTime = clock.now();
                callback.onSuccess(summary);
            }

            @Override
            public void onError(LoadError error) {
                callback.onError(error);
            }
        }));
        return call;
    }
}
