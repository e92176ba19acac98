/*
 * Bridges the details screen and DetailsPresenter: the constructor builds the presenter from
 * AppContainer dependencies and passes itself as the presenter's view, so presenter callbacks land
 * in LiveData fields the screen observes. The first load call also starts observing the item's
 * watch progress from WatchSyncStore forever and feeds every update to the presenter's selections;
 * onCleared removes that observer.
 */
package app.details2;

import access.AccessChecker;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import app.browse.VideoMapper;
import app.ui2.ConsumableValue;
import app.watch.WatchSyncStore;
import com.zenledor.android.R;
import container.AppContainer;

import java.util.Collections;
import java.util.List;

public class DetailsViewModel extends ViewModel implements DetailsPresenter.DetailsView {

    private final MutableLiveData<List> itemLiveData = new MutableLiveData<>();
    /**
     * Starts false; onLoadFailed sets it true and stopLoading sets it back to false.
     */
    private final MutableLiveData<Boolean> isLoadingLiveData = new MutableLiveData<>(false);
    /**
     * Each showMessage wraps the int in a new ConsumableValue, so two equal values still post two
     * distinct objects.
     */
    private final MutableLiveData<ConsumableValue<Integer>> watchLiveData = new MutableLiveData<>();

    private final DetailsPresenter controller;
    private final WatchSyncStore repository;
    private final Observer<List> observer;

    /**
     * Null until the first load; it is set only once, so later load calls keep the first
     * subscription.
     */
    private LiveData<List> pendingLiveData;

    public DetailsViewModel() {
        AppContainer di = AppContainer.getInstance();
        AccessChecker cacheStore = di.getAccessChecker();
        RelatedContentMapper related = new RelatedContentMapper(
            new VideoMapper(
                di.getAppContext().getString(R.string.video_badge_vip),
                di.getAppContext().getString(R.string.video_play)));
        repository = di.getWatchSyncStore();
        controller = new DetailsPresenter(
            new DetailsDataSource(
                di.getDetailsRepository(),
                di.getLinksRepository(),
                di.getFavoriteRatingRepository(),
                di.getFavoritesFolderRepository(),
                related),
            item -> isRestricted(cacheStore, item),
            () -> isLoggedIn(di),
            this);
        // Kept in a field so onCleared can remove the very instance that was registered.
        observer = this::applyItems;
    }

    private static boolean isRestricted(AccessChecker cacheStore, ItemDetails item) {
        // Any result other than ALLOWED counts as restricted.
        return cacheStore.checkAccessStrict(item.countryCode, item.isAdult)
            != AccessChecker.AccessResult.ALLOWED;
    }

    private static boolean isLoggedIn(AppContainer di) {
        return di.getAuthStore().isLoggedIn();
    }

    private void applyItems(List movies) {
        // A null progress list reaches the presenter as an empty list.
        controller.setSelections(movies == null ? Collections.emptyList() : movies);
    }

    public void load(String type, String id) {
        controller.load(type, id);
        if (pendingLiveData == null) {
            // The store uses URL types: "tvseries" becomes "series", and anything else, including
            // null, becomes "movie".
            String urlType = "tvseries".equals(type) ? "series" : "movie";
            pendingLiveData = (LiveData) repository.progressFor(urlType, id);
            // observeForever has no lifecycle owner, so the observer stays attached until
            // onCleared removes it.
            pendingLiveData.observeForever(observer);
        }
    }

    public void refresh() {
        controller.refreshComments();
    }

    public void selectSeason(long seasonId) {
        controller.chooseSeason(seasonId);
    }

    public void setFavoriteFlag(boolean enabled) {
        controller.vote(enabled);
    }

    public void setWatchedFlag(boolean enabled) {
        controller.setMarked(enabled);
    }

    public void runWhenReady(Runnable action) {
        controller.loadDetailsThen(action);
    }

    public DetailsPage getProgress() {
        return controller.getComments();
    }

    public ItemDetails getItem() {
        return controller.getDetails();
    }

    public ItemState getController() {
        return controller.buildViewState();
    }

    public void clearState() {
        controller.refresh();
    }

    /** Clears the loading flag and lets the presenter make sure its data is loaded. */
    public void stopLoading() {
        // setValue must run on the main thread; the flag is cleared before the presenter is asked
        // to ensure its data.
        isLoadingLiveData.setValue(false);
        controller.ensureLoaded();
    }

    public LiveData<List> getItemLiveData() {
        return itemLiveData;
    }

    public LiveData<ConsumableValue<Integer>> getWatchLiveData() {
        return watchLiveData;
    }

    // ---- DetailsView ----

    @Override
    public void onLoadFailed() {
        isLoadingLiveData.setValue(true);
    }

    @Override
    public void showMessage(int value) {
        watchLiveData.setValue(new ConsumableValue<>(value));
    }

    @Override
    public void showRows(List items) {
        itemLiveData.setValue(items);
    }

    public LiveData<Boolean> getIsLoadingLiveData() {
        return isLoadingLiveData;
    }

    @Override
    protected void onCleared() {
        if (pendingLiveData != null) {
            // Skipped when load was never called, since nothing was observed.
            pendingLiveData.removeObserver(observer);
        }
    }
}
