/*
 * Holds the favorites screen state: the folder list, mirrored from the repository's LiveData
 * through a MediatorLiveData, and the current FavoritesPageRequest, starting at all favorites
 * sorted by new. The screen observes both; setFilter and applyFilter replace the request with
 * setValue, while load posts the list from its callback.
 */
package folders;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.api.FavoritesFolderRepository;
import app.network.ApiCallback;

import container.AppContainer;

/**
 * View model of the favorites screen: the folder list and the current FavoritesPageRequest.
 */
public class ListRow extends ViewModel {
    private final FavoritesFolderRepository repository =
            AppContainer.getInstance().getFavoritesFolderRepository();
    // Follows every reload the repository posts, and takes the result of load() as well, since a
    // cache hit does not post.
    private final MediatorLiveData folders = new MediatorLiveData();
    private final MutableLiveData requestLiveData = new MutableLiveData(FavoritesPageRequest.all());

    public ListRow() {
        // Registered once for the view model's life; every repository update is copied into
        // folders.
        folders.addSource(repository.getFoldersLiveData(), folders::setValue);
    }

    public LiveData getFoldersLiveData() {
        return folders;
    }

    public LiveData getRequestLiveData() {
        return requestLiveData;
    }

    public FavoritesPageRequest getRequest() {
        return (FavoritesPageRequest) requestLiveData.getValue();
    }

    /** Loads the folder list, from the repository's one-minute cache when fresh. */
    public void load() {
        repository.loadFolders(false, new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                // postValue, so the callback may run on any thread.
                folders.postValue(response);
            }
        });
    }

    /** key is "all", "none" or a folder id; the same key again changes nothing. */
    public void setFilter(String key) {
        if (key.equals(getRequest().getFolderKey())) return;
        // withFolder also resets the page to 1; type and sort stay.
        requestLiveData.setValue(getRequest().withFolder(key));
    }

    public void applyFilter(String type, String sort) {
        // Sets a new request even when type and sort are unchanged, which still resets the page to
        // 1.
        requestLiveData.setValue(getRequest().withFilter(type, sort));
    }
}
