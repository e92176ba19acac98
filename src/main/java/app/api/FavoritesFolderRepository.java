/*
 * Loads the signed-in user's favorites folders and changes folders and favorites through
 * FavouriteApi. The folder list is cached in memory per user id for one minute and is also
 * published to foldersLiveData; a logout clears both. Every successful folder change, and every
 * favorite change the server marks successful, increments mutationCount and forces a fresh folder
 * load, which refills the cache and the LiveData. The cache fields are only touched inside
 * synchronized methods.
 */
package app.api;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.network.ApiCallback;
import app.network.ApiClientFactory;
import app.network.LoadError;
import app.session.SessionManager;

import retrofit2.Call;

import com.zenledor.android.models.Movie;
import com.zenledor.android.network.apis.FavouriteApi;
import com.zenledor.android.network.model.FavoriteModel;
import com.zenledor.android.network.model.favorites.FolderListResponse;

import folders.FavoritesPageRequest;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FavoritesFolderRepository {
    private FolderListResponse cachedFolders;
    private String cachedKey;
    private long cacheTime;
    private final ApiClientFactory locator;
    /**
     * Incremented once for each accepted change. getMutationCount exposes the value; this class
     * never resets it.
     */
    private final AtomicInteger mutationCount = new AtomicInteger();
    private final SessionManager sessionStore;
    private final MutableLiveData foldersLiveData = new MutableLiveData();

    public FavoritesFolderRepository(ApiClientFactory locator, SessionManager sessionStore) {
        this.locator = locator;
        this.sessionStore = sessionStore;
        // The listener clears the cache and posts null to the LiveData, so the next user never
        // sees the previous user's folders.
        sessionStore.addLogoutListener(() -> clearCache());
    }

    private FavouriteApi getFavouriteApi() {
        return this.locator.createApi(FavouriteApi.class);
    }

    public int getMutationCount() {
        return this.mutationCount.get();
    }

    public LiveData getFoldersLiveData() {
        return this.foldersLiveData;
    }

    /**
     * Example: a list stored at t=0 for user "a" is returned to "a" at t=59000, but not at t=60000
     * or to user "b". forceRefresh always yields null. userId must be non-null for the equals
     * call.
     */
    private synchronized FolderListResponse getCachedFolders(String userId, boolean forceRefresh) {
        // The cached list is valid for one minute and for the same user only.
        boolean valid = this.cachedFolders != null && userId.equals(this.cachedKey) && System.currentTimeMillis() - this.cacheTime < 60000;
        return (forceRefresh || !valid) ? null : this.cachedFolders;
    }

    private synchronized void storeCache(String userId, FolderListResponse folders) {
        this.cachedFolders = folders;
        this.cachedKey = userId;
        this.cacheTime = System.currentTimeMillis();
    }

    private synchronized void clearCache() {
        this.cachedFolders = null;
        this.cachedKey = null;
        // postValue is used so the clear works from any thread, including the logout listener's.
        this.foldersLiveData.postValue(null);
    }

    public void loadFolders(boolean forceRefresh, final ApiCallback callback) {
        String userId = this.sessionStore.getUserId();
        FolderListResponse cached = getCachedFolders(userId, forceRefresh);
        // On a cache hit the callback runs synchronously on the caller's thread. On a miss it runs
        // later from the enqueued request, and an error leaves the cache untouched.
        if (cached != null) {
            callback.onSuccess(cached);
        } else {
            getFavouriteApi().folders().enqueue(new ApiCallback() {
                @Override
                public void onError(LoadError error) {
                    callback.onError(error);
                }

                @Override
                public void onSuccess(Object data) {
                    handleFolders((FolderListResponse) data);
                }

                public void handleFolders(FolderListResponse folders) {
                    // The list is stored under the user id read before the request was sent, then
                    // published, then handed to the caller.
                    storeCache(userId, folders);
                    foldersLiveData.postValue(folders);
                    callback.onSuccess(folders);
                }
            });
        }
    }

    public void createFolder(String folderName, ApiCallback callback) {
        // Create, rename and delete wrap the caller's callback twice: first with the folder
        // wrapper that counts the change and reloads, then with ApiCallback.reasonedResponse.
        getFavouriteApi().createFolder(folderName).enqueue(ApiCallback.reasonedResponse(wrapFolderCallback(callback)));
    }

    public void renameFolder(int folderId, String folderName, ApiCallback callback) {
        getFavouriteApi().renameFolder(folderId, folderName).enqueue(ApiCallback.reasonedResponse(wrapFolderCallback(callback)));
    }

    public void deleteFolder(int folderId, boolean deleteContents, ApiCallback callback) {
        // The deleteContents flag is sent as 1 or 0.
        getFavouriteApi().deleteFolder(folderId, deleteContents ? 1 : 0).enqueue(ApiCallback.reasonedResponse(wrapFolderCallback(callback)));
    }

    public Call getFavoriteList(int folderId, FavoritesPageRequest request, ApiCallback callback) {
        Call<List<Movie>> call = getFavouriteApi().getFavoriteList(folderId, request.getSort(), request.getOrder(), request.getPage());
        call.enqueue(callback);
        return call;
    }

    public Call addToFavorite(String contentId, Integer folderId, ApiCallback callback) {
        // A null folderId is sent as an empty string.
        Call<FavoriteModel> call = getFavouriteApi().addToFavorite(contentId, folderId == null ? "" : String.valueOf(folderId));
        call.enqueue(wrapFavoriteCallback(callback));
        return call;
    }

    public Call removeFromFavorite(String contentId, ApiCallback callback) {
        Call<FavoriteModel> call = getFavouriteApi().removeFromFavorite(contentId);
        call.enqueue(wrapFavoriteCallback(callback));
        return call;
    }

    public Call verifyFavoriteList(String contentId, ApiCallback callback) {
        Call<FavoriteModel> call = getFavouriteApi().verifyFavoriteList(contentId);
        call.enqueue(callback);
        return call;
    }

    private ApiCallback wrapFavoriteCallback(final ApiCallback callback) {
        return new ApiCallback() {
            @Override
            public void onError(LoadError error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(Object data) {
                handleFavorite((FavoriteModel) data);
            }

            public void handleFavorite(FavoriteModel response) {
                // A response the server does not mark as successful becomes an error carrying its
                // message. No count or reload happens in that case.
                if (!response.isSuccess()) {
                    callback.onError(LoadError.serverMessage(response.getMessage()));
                    return;
                }
                mutationCount.incrementAndGet();
                reloadFolders();
                callback.onSuccess(response);
            }
        };
    }

    private ApiCallback wrapFolderCallback(final ApiCallback callback) {
        return new ApiCallback() {
            @Override
            public void onError(LoadError error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(Object data) {
                // Unlike the favorite wrapper, this one inspects nothing; every success counts as
                // a change.
                mutationCount.incrementAndGet();
                reloadFolders();
                callback.onSuccess(data);
            }
        };
    }

    private void reloadFolders() {
        // Forces a network load with a no-op callback, so the result only reaches the cache and
        // foldersLiveData.
        loadFolders(true, ApiCallback.empty());
    }
}
