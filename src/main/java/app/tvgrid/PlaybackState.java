/*
 * Drives one TV grid screen. load configures the grid once from its arguments, then either
 * observes the watch history or starts paged network loads. Each filter, sort, favorites or
 * genre-type change goes through reload. reload cancels the pending call, resets paging and the
 * loaded items, and fetches the first page. Replies are matched to the paging generation, so
 * outdated ones are dropped. Every change is published as an immutable State: the accumulated
 * pages plus a trailing more cell while pages remain.
 */
package app.tvgrid;

import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import app.api.FavoritesFolderRepository;
import app.browse.BrowseQuery;
import app.browse.CatalogRepository;
import app.browse.PosterItem;
import app.browse.VideoMapper;
import app.catalog.CatalogItem;
import app.catalog.CatalogItemFactory;
import app.network.ApiCallback;
import app.network.LoadError;
import app.util.TextFormatter;
import app.watch.EpisodeProgress;

import com.zenledor.android.R;
import com.zenledor.android.lists.WatchHistoryMapper;
import com.zenledor.android.models.home_content.Video;
import com.zenledor.android.network.model.catalog.BrowsePage;
import com.zenledor.android.network.model.catalog.GenreCard;

import container.AppContainer;

import folders.FavoritesPageRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * View model of one TV grid ({@link GridKind}): catalog pages for movies, series and search
 * results, the genre list, the favorites list and the watch history, with the filter, sort and
 * preset the grid's chips change. Pages are fetched on demand through the trailing "more" cell.
 */
public class PlaybackState extends AndroidViewModel {

    /** Tag of the trailing cell that loads the next page; compared by identity. */
    public static final Object MORE_TAG = new Object();

    /** Data older than this is fetched again when the grid is shown. */
    private static final long STALE_MS = 10 * 60 * 1000L;

    /**
     * GUEST is only published for the favorites grid when signed out. EMPTY and READY depend only
     * on whether any items are loaded.
     */
    public enum Status { READY, EMPTY, GUEST, ERROR, LOADING }

    public static final class State {
        public final Status status;
        public final List<CatalogItem> items;
        /** Text above the grid; "" hides it. */
        public final String message;

        State(Status status, List<CatalogItem> items, String message) {
            this.status = status;
            this.items = items;
            this.message = message;
        }
    }

    /**
     * Starts as LOADING with no items, so the grid shows its loading state before load runs.
     */
    private final MutableLiveData<State> state = new MutableLiveData<>(
            new State(Status.LOADING, Collections.<CatalogItem>emptyList(), ""));
    private final PagingState paging = new PagingState();
    /**
     * Items of all pages loaded since the last reset. publish copies this list, so later pages
     * never change a list that was already emitted.
     */
    private final List<CatalogItem> loaded = new ArrayList<>();
    private final VideoMapper mapper;
    /**
     * Kept in a field so the same instance can be removed in onCleared; a new method reference
     * would not match the registered one.
     */
    private final Observer<List<EpisodeProgress>> historyObserver = this::onHistoryChanged;

    private GridKind kind;
    private String rowKey;
    private String preset;
    private BrowseQuery filter;
    private Map<String, String> filterLabels = Collections.emptyMap();
    private FavoritesPageRequest favorites = FavoritesPageRequest.all();
    private String genreType = "movie";
    /**
     * The call of the page being fetched. It is cancelled on reload and in onCleared, and cleared
     * when its current-generation reply arrives.
     */
    private Call pending;
    /**
     * elapsedRealtime of the last page arrival, read by refreshIfStale. It stays 0 until a page
     * arrives, so a grid that never loaded always counts as stale.
     */
    private long loadedAt;
    /**
     * Favorites mutation count seen at the last reload. A different count later means favorites
     * changed since then.
     */
    private int favoritesMutations;
    private LiveData<List<EpisodeProgress>> history;

    public PlaybackState(Application application) {
        super(application);
        mapper = new VideoMapper(application.getString(R.string.movie), application.getString(R.string.series));
    }

    /** Starts the grid once; later calls (a recreated view) keep the loaded data. */
    public void load(GridKind kind, Bundle arguments) {
        // A recreated view calls load again on the same view model. The non-null kind keeps the
        // loaded pages and the chosen filters.
        if (this.kind != null) return;
        this.kind = kind;
        BrowseQuery argumentFilter = TvGridArguments.getFilter(arguments);
        preset = TvGridArguments.getPreset(arguments);
        filter = TvGridArguments.defaultFilter(kind, argumentFilter);
        // The key is built from the argument filter, not the defaulted one, so it depends only on
        // kind, preset and the arguments.
        rowKey = TvGridArguments.buildCacheKey(kind, preset, argumentFilter);
        // Only the genres grid takes a "series" preset here. Any other preset leaves the genre
        // list on "movie".
        if (kind == GridKind.GENRES && "series".equals(preset)) genreType = "series";
        if (kind == GridKind.HISTORY) {
            history = AppContainer.getInstance().getWatchSyncStore().getWatchHistory();
            // observeForever ties the observer to the view model instead of a lifecycle, so
            // onCleared must remove it. History grids never fetch pages.
            history.observeForever(historyObserver);
            return;
        }
        reload();
    }

    public LiveData<State> getState() {
        return state;
    }

    public String getRowKey() {
        return rowKey;
    }

    public BrowseQuery getFilter() {
        return filter;
    }

    /** Labels of the picked filter values, as the filter panel last returned them. */
    public Map<String, String> getFilterOptions() {
        return filterLabels;
    }

    /** The catalog preset the filter panel counts results with. */
    public String getPanelTitle() {
        return preset;
    }

    public FavoritesPageRequest getFilterState() {
        return favorites;
    }

    /** The genre list shown: "movie" or "series". */
    public String getCurrentPreset() {
        return genreType;
    }

    public boolean applyFilter(BrowseQuery newFilter, Map<String, String> labels) {
        // Returns false without reloading when nothing changed, so callers can skip updating the
        // UI. Both arguments must be non-null.
        if (newFilter.equals(filter) && labels.equals(filterLabels)) return false;
        filter = newFilter;
        filterLabels = labels;
        reload();
        return true;
    }

    public boolean applySort(String sort) {
        // Only the sort changes relative to the current filter, and an unchanged sort returns
        // false.
        BrowseQuery sorted = filter.toBuilder().setSort(sort).build();
        if (sorted.equals(filter)) return false;
        filter = sorted;
        reload();
        return true;
    }

    public boolean applyFilterState(FavoritesPageRequest request) {
        // Only type and sort are compared; other differences in the request do not cause a reload.
        if (request.getType().equals(favorites.getType()) && request.getSort().equals(favorites.getSort())) {
            return false;
        }
        favorites = request;
        reload();
        return true;
    }

    public boolean selectPreset(String type) {
        if (type.equals(genreType)) return false;
        genreType = type;
        reload();
        return true;
    }

    public void refresh() {
        if (kind == null) return;
        if (kind == GridKind.HISTORY) {
            // History has no fetch. refresh re-runs the mapping on the current value, which shows
            // loading while that value is still null.
            onHistoryChanged(history.getValue());
            return;
        }
        reload();
    }

    /** The history chip's confirm clears the watch history, on this device and on the server; other grids reload. */
    public void retry() {
        // For history, retry does not reload; it clears all watch data through the watch
        // repository.
        if (kind == GridKind.HISTORY) {
            AppContainer.getInstance().getWatchRepository().clearAll();
            return;
        }
        refresh();
    }

    /** Fetches again when the data has aged or favorites changed elsewhere since the last load. */
    public void refreshIfStale() {
        // History updates through its observer, and a load that is running will publish anyway, so
        // neither is fetched again here.
        if (kind == null || kind == GridKind.HISTORY || paging.isLoading()) return;
        boolean favoritesChanged = kind == GridKind.FAVORITES
                && favoritesRepository().getMutationCount() != favoritesMutations;
        // For example, a last page at 100000 ms and a current time of 700001 ms differ by 600001,
        // which is above 600000, so the grid reloads. An ERROR state reloads at any age.
        if (favoritesChanged || SystemClock.elapsedRealtime() - loadedAt > STALE_MS
                || state.getValue().status == Status.ERROR) {
            reload();
        }
    }

    public void loadMore() {
        // Does nothing once paging reports no further page.
        if (paging.hasMore()) fetchPage();
    }

    @Override
    protected void onCleared() {
        if (pending != null) pending.cancel();
        if (history != null) history.removeObserver(historyObserver);
        super.onCleared();
    }

    private void reload() {
        // The pending call is cancelled, and paging.reset starts a new generation, so a reply that
        // was already on its way is ignored as well.
        if (pending != null) pending.cancel();
        pending = null;
        paging.reset();
        loaded.clear();
        // Signed-out users get GUEST with no request. The check runs on every reload, so after
        // signing in a reload fetches normally.
        if (kind == GridKind.FAVORITES && !AppContainer.getInstance().getAuthStore().isLoggedIn()) {
            publish(Status.GUEST, "");
            return;
        }
        // Records the mutation count before the fetch, so refreshIfStale can recognise changes
        // made after this point.
        if (kind == GridKind.FAVORITES) favoritesMutations = favoritesRepository().getMutationCount();
        publish(Status.LOADING, "");
        fetchPage();
    }

    private void fetchPage() {
        if (!paging.tryStartLoad()) return;
        // Generation and page are captured before the request so the reply can be checked against
        // the paging state of this reload.
        final int generation = paging.getGeneration();
        final int page = paging.getNextPage();
        switch (kind) {
            case GENRES:
                pending = AppContainer.getInstance().getCatalogRepository().genres(genreType,
                        new PageCallback<List<GenreCard>>(generation) {
                            @Override
                            void onPage(List<GenreCard> cards) {
                                List<CatalogItem> items = new ArrayList<>();
                                for (GenreCard card : cards) {
                                    items.add(CatalogItemFactory.genreItem(card, genreType,
                                            TextFormatter.formatCount(card.getCount())));
                                }
                                // The genre list arrives in one reply, so more is false and no
                                // more cell follows it.
                                appendPage(items, false);
                            }
                        });
                break;
            case FAVORITES:
                // The page number is added to the favorites request; the folder id is passed on
                // its own.
                pending = favoritesRepository().getFavoriteList(favorites.getApiFolderId(), favorites.withPage(page),
                        new PageCallback<List<Video>>(generation) {
                            @Override
                            void onPage(List<Video> videos) {
                                // Favorites always pass more as true; whether another page is then
                                // offered depends on how paging.onPageLoaded handles the item
                                // count.
                                appendPage(posterItems(videos), true);
                            }
                        });
                break;
            default:
                CatalogRepository catalog = AppContainer.getInstance().getCatalogRepository();
                // Movies, series and search results all use the browse call with the preset and
                // the current filter. The server's hasMore decides the paging.
                pending = catalog.browsePage(preset, filter, page, new PageCallback<BrowsePage>(generation) {
                    @Override
                    void onPage(BrowsePage result) {
                        appendPage(posterItems(result.getItems()), result.hasMore());
                    }
                });
                break;
        }
    }

    private List<CatalogItem> posterItems(List<? extends Video> videos) {
        List<CatalogItem> items = new ArrayList<>();
        // A null list counts as an empty page.
        if (videos == null) return items;
        for (Video video : videos) {
            PosterItem poster = mapper.toVideoCard(video);
            items.add(CatalogItemFactory.posterItem(poster).build());
        }
        return items;
    }

    private void appendPage(List<CatalogItem> items, boolean more) {
        // Paging is updated before publish, because publish reads hasMore to decide on the more
        // cell.
        paging.onPageLoaded(items.size(), more);
        loaded.addAll(items);
        loadedAt = SystemClock.elapsedRealtime();
        // A first page with no items shows EMPTY; later pages add to the items already shown.
        publish(loaded.isEmpty() ? Status.EMPTY : Status.READY, "");
    }

    private void onHistoryChanged(List<EpisodeProgress> entries) {
        // A null value means the store has not delivered history yet.
        if (entries == null) {
            publish(Status.LOADING, "");
            return;
        }
        // History replaces the whole list on every change instead of appending.
        loaded.clear();
        for (WatchHistoryMapper.WatchHistoryItem entry : WatchHistoryMapper.buildHistoryItems(entries,
                WatchHistoryMapper.createFormatter(getApplication()))) {
            // The key joins type and id after an "h:" prefix, so the same id under two types gives
            // two distinct items. The whole entry is attached as the tag.
            loaded.add(CatalogItem.builder(CatalogItem.ItemKind.POSTER, "h:" + entry.type + ":" + entry.id)
                    .setTitle(entry.media.title)
                    .setSubtitle(entry.media.meta)
                    .setFallbackImageUrl(entry.media.imageUrl)
                    .setProgress(entry.progress)
                    .setTag(entry)
                    .build());
        }
        publish(loaded.isEmpty() ? Status.EMPTY : Status.READY, "");
    }

    /** Emits the loaded items, with the "more" cell while another page is left. */
    private void publish(Status status, String message) {
        // Copied so that later changes to loaded cannot alter a list already published.
        List<CatalogItem> items = new ArrayList<>(loaded);
        // The more cell appears only with READY, so LOADING, ERROR and EMPTY never show it, and
        // the history grid never shows it.
        if (status == Status.READY && paging.hasMore() && kind != GridKind.HISTORY) {
            items.add(CatalogItemFactory.moreItem(rowKey, getApplication().getString(R.string.more), false, MORE_TAG));
        }
        state.setValue(new State(status, Collections.unmodifiableList(items), message));
    }

    private static FavoritesFolderRepository favoritesRepository() {
        return AppContainer.getInstance().getFavoritesFolderRepository();
    }

    /** Drops replies of loads begun before the last reset. */
    private abstract class PageCallback<T> extends ApiCallback<T> {
        private final int generation;

        PageCallback(int generation) {
            this.generation = generation;
        }

        abstract void onPage(T result);

        @Override
        public void onSuccess(T result) {
            // A reply from before the last reset is dropped entirely. It leaves pending alone,
            // because pending may already hold a newer call.
            if (!paging.isCurrentGeneration(generation)) return;
            pending = null;
            onPage(result);
        }

        @Override
        public void onError(LoadError error) {
            if (!paging.isCurrentGeneration(generation)) return;
            pending = null;
            // Ends the load so paging allows a retry, for example from the more cell.
            paging.finishLoad();
            // A failed later page keeps what was loaded; the "more" cell retries it.
            if (loaded.isEmpty()) {
                // Only a message sent by the server is shown. Other error types give "", which
                // hides the text above the grid.
                publish(Status.ERROR, error.getType() == LoadError.ErrorType.SERVER_MESSAGE
                        && error.getMessage() != null ? error.getMessage() : "");
            } else {
                publish(Status.READY, "");
            }
        }
    }
}
