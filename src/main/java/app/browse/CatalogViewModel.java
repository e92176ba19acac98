package app.browse;

import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.MutableLiveData;

import retrofit2.Call;
import app.network.ApiCallback;
import com.zenledor.android.R;
import container.AppContainer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Katalog filtrini va options ma'lumotini ekran aylanishiga chidamli ushlab turadi. */
public class CatalogViewModel extends androidx.lifecycle.AndroidViewModel {

    private final MutableLiveData optionsLiveData = new MutableLiveData();
    private final VideoMapper mapper;
    private final OptionsLoader optionsLoader;
    private final CatalogRepository repository;
    /** Saqlangan holat (joriy filtr va nomlar). */
    private final SavedStateHandle savedState;

    private String preset;
    private BrowseQuery filter = BrowseQuery.defaultFilter();
    private Map<String, String> names = Collections.emptyMap();
    private BrowseListLoader loader;
    private int page;

    public CatalogViewModel(Application application, SavedStateHandle savedState) {
        super(application);
        this.savedState = savedState;
        repository = AppContainer.getInstance().getCatalogRepository();
        // VideoMapper takes a series' status labels (ongoing, ended), as the archive's and the home's mappers get them.
        String ongoing = application.getString(R.string.series_status_ongoing);
        String ended = application.getString(R.string.series_status_ended);
        mapper = new VideoMapper(ongoing, ended);
        // Options start loading once per view model. reloadOptions() is the only retry.
        optionsLoader = new OptionsLoader(repository::options, optionsLiveData::setValue);
        optionsLoader.load();
    }

    /**
     * preset and filter are read when each page is requested, so a refresh after updateFilter()
     * fetches with the new filter.
     */
    private Call requestPage(int nextPage, ApiCallback callback) {
        return repository.browsePage(preset, filter, nextPage, callback);
    }

    @Override
    protected void onCleared() {
        // The listener is cleared before cancelling, so no late result reaches a destroyed view.
        optionsLoader.cancelRequest();
        if (loader != null) {
            loader.setListener(null);
            loader.cancel();
        }
    }

    /**
     * Filter+nom o'zgaradi: bir xil bo'lsa bekor qilinadi, aks holda yangi filtr saqlanadi va
     * loader tiklanadi.
     */
    public void updateFilter(BrowseQuery newFilter, Map<String, String> newNames) {
        // An identical filter and names neither refresh nor lose the scroll position.
        if (newFilter.equals(filter) && newNames.equals(names)) {
            return;
        }
        filter = newFilter;
        // An unmodifiable copy, so later changes to the caller's map don't leak in.
        names = Collections.unmodifiableMap(new HashMap<>(newNames));
        // New results start at the top instead of the old scroll position.
        page = 0;

        Bundle tracked = new Bundle();
        BundleCodec.writeFilter(tracked, "filter", filter);
        BundleCodec.writeMap(tracked, "names", names);
        // Saved under "catalog_list_current", which restore() prefers over the arguments.
        savedState.set("catalog_list_current", tracked);

        requireLoader().reset();
    }

    /** Options yuklanishini qayta urinadi (filter panelidan chaqiriladi). */
    public void reloadOptions() {
        optionsLoader.load();
    }

    public BrowseQuery getFilter() {
        return filter;
    }

    /** Argumentlardan (yoki saqlangan holatdan) filtrni tiklab, loader yaratadi. */
    public void restore(Bundle initialArgs) {
        // Only the first call counts. The single loader is then reused, and filter changes refresh
        // it instead of replacing it.
        if (loader != null) {
            return;
        }
        preset = initialArgs.getString("preset");

        // Aylanish saqlovi arg'larning ustiga tushadi — yangi sahifa oxirgi filtrda ochiladi
        Bundle savedArgs = (Bundle) savedState.get("catalog_list_current");
        Bundle source = (savedArgs != null) ? savedArgs : initialArgs;
        filter = BundleCodec.readFilter(source, "filter");
        names = BundleCodec.readMap(source, "names");

        loader = new BrowseListLoader(this::requestPage, mapper);
    }

    public Map<String, String> getNames() {
        return names;
    }

    public androidx.lifecycle.LiveData getOptionsLiveData() {
        return optionsLiveData;
    }

    public BrowseListLoader requireLoader() {
        if (loader == null) {
            // Thrown until restore() has created the loader.
            throw new IllegalStateException("init() first");
        }
        return loader;
    }

    /** Loader pozitsiyasi (skroll saqlovi uchun). */
    public int getPage() {
        return page;
    }

    public String getPreset() {
        return preset;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
