package app.browse;

import com.zenledor.android.R;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import app.network.ApiCallback;
import retrofit2.Call;

import com.zenledor.android.network.model.catalog.CatalogOptions;
import com.zenledor.android.network.model.catalog.PresetDto;

import container.AppContainer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Owns everything the browse + preset-sheet UIs care about:
 *
 *  <ul>
 *      <li>catalog options</li>
 *      <li>the presets list + the current ACTIVE preset key + its filters</li>
 *      <li>per-preset {@link BrowseListLoader}s</li>
 *  </ul>
 *
 *  All persisted state (preset filters + active key) is mirrored to the {@link SavedStateHandle}. */
public class FilterViewModel extends androidx.lifecycle.AndroidViewModel {

    private final CatalogRepository repository;
    private final VideoMapper textLabels;
    private final SavedStateHandle savedState;
    private final MutableLiveData<CatalogOptions> state = new MutableLiveData<>();

    // Presets + the catalog filters of each tab live in PresetStore; the ViewModel
    // only coordinates persistence, network calls and per-page loader caching.
    private final PresetStore presetState;

    private final Map<String, BrowseListLoader> sectionsByKey = new HashMap<>();

    private final OptionsLoader optionsLoader;

    public FilterViewModel(Application app, SavedStateHandle handle) {
        super(app);
        this.savedState = handle;
        this.repository = AppContainer.getInstance().getCatalogRepository();
        this.textLabels = new VideoMapper(
                app.getString(R.string.series_status_ongoing),
                app.getString(R.string.series_status_ended));

        // Presets come from settings; if missing, fall back to a single preset
        List loadedPresets = loadPresets(app);
        // This key must match the one written in saveState().
        String saved = handle.get("archive_selected");
        presetState = new PresetStore(loadedPresets, saved);
        restoreState(handle.get("archive_filters"));

        // Start fetching catalog options right away.
        CatalogRepository repo = repository;
        OptionsLoader.Source source = cb -> repo.options(cb);
        optionsLoader = new OptionsLoader(source, state::setValue);
        optionsLoader.load();
    }

    private static List loadPresets(Application app) {
        List fromSettings = AppContainer.getInstance().getAppSettings().getCatalogPresets();
        // An empty list from settings falls back to one preset whose key is empty. loadPage sends
        // that key as null.
        if (!fromSettings.isEmpty()) return fromSettings;
        // Fallback to a single "all" preset
        return Collections.singletonList(new
                PresetDto("", app.getString(R.string.filter_preset_all), "", "all"));
    }

    /** Rehydrate per-preset state from the {@link SavedStateHandle} — each preset's filters
     * are serialized into a single Bundle. Keys with no stored filters stay at defaults. */
    private void restoreState(Bundle bundle) {
        if (bundle == null) return;
        String[] keys = bundle.getStringArray("archive_preset_keys");
        if (keys == null) return;
        for (String key : keys) {
            // The "f:" and "n:" prefixes must match those used in saveState().
            presetState.putState(key, BundleCodec.readFilter(bundle, "f:" + key),
                    BundleCodec.readMap(bundle, "n:" + key));
        }
    }

    /** Persist the full multi-preset state to the handle. */
    private void saveState() {
        savedState.set("archive_selected", presetState.getCurrentKey());
        Bundle bundle = new Bundle();
        Map filters = presetState.allFilters();
        // This key array is the only way restoreState() knows which "f:" and "n:" entries to read
        // back.
        bundle.putStringArray("archive_preset_keys", (String[]) filters.keySet().toArray(new String[0]));
        for (Map.Entry entry : (Set<Map.Entry>) filters.entrySet()) {
            BundleCodec.writeFilter(bundle, "f:" + entry.getKey(), (BrowseQuery) entry.getValue());
            BundleCodec.writeMap(bundle, "n:" + entry.getKey(), presetState.namesFor((String) entry.getKey()));
        }
        savedState.set("archive_filters", bundle);
    }

    private Call loadPage(String presetKey, int page, ApiCallback callback) {
        // An empty preset key means "no preset" and is sent as null.
        String actualKey = presetKey.isEmpty() ? null : presetKey;
        BrowseQuery filter = presetState.filterFor(presetKey);
        return repository.browsePage(actualKey, filter, page, callback);
    }

    @Override
    protected void onCleared() {
        optionsLoader.cancelRequest();
        for (BrowseListLoader s : sectionsByKey.values()) {
            // The listener is detached before cancelling, so no callback reaches the UI after the
            // ViewModel is cleared.
            s.setListener(null);
            s.cancel();
        }
    }

    // region ========================================================================== Public API

    /** Applies new filters + per-axis display names to the active preset. Each section keeps
     * its own filter state and backing list loader — edits always scope to the preset being
     * viewed. When nothing actually changed, nothing is reset. */
    public void applyFilters(BrowseQuery filters, Map labels) {
        // Unchanged input returns early, so the loader is not reset and no page is refetched. This
        // relies on the equals of BrowseQuery and the map.
        if (filters.equals(presetState.currentFilter())
                && labels.equals(presetState.currentNames())) return;
        // The store is updated before reset(), because the reload reads presetState.filterFor()
        // for this key.
        presetState.resetCurrent(filters, labels);
        saveState();
        currentSection().reset();
    }

    /** Resets the currently viewed preset back to its default filters — leaves other
     * presets and their accumulated filters untouched. */
    public void resetFilters() {
        // Only the viewed preset is reset, and its labels are cleared too.
        applyFilters(BrowseQuery.defaultFilter(), Collections.emptyMap());
    }

    /** Re-runs the options fetch unless one is in flight or already succeeded. */
    public void reloadOptions() {
        optionsLoader.load();
    }

    public androidx.lifecycle.LiveData<CatalogOptions> getOptionsLiveData() {
        return state;
    }

    /** The loader backing the currently active preset, created on first use. */
    public BrowseListLoader currentSection() {
        // The key is captured once, so this loader keeps loading its own preset after another
        // preset is selected.
        final String key = presetState.getCurrentKey();
        BrowseListLoader s = sectionsByKey.get(key);
        if (s == null) {
            s = new BrowseListLoader((page, cb) -> loadPage(key, page, cb), textLabels);
            // Loaders are cached per key and only cancelled in onCleared().
            sectionsByKey.put(key, s);
        }
        return s;
    }

    public String currentPresetKey() {
        return presetState.getCurrentKey().isEmpty() ? null : presetState.getCurrentKey();
    }

    /** Keeps the current preset's first visible {@code position} for when it is shown again. */
    public void saveScrollPosition(int position) {
        // Unlike selectPreset(), this does not write to the saved state handle.
        presetState.setPage(position);
    }

    public void selectPreset(String key) {
        presetState.selectPreset(key);
        saveState();
    }

    public PresetStore getPresets() {
        return presetState;
    }

    // endregion
}
