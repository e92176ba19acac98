/*
 * Keeps browse state for a fixed list of presets: for each preset key, a filter, an id-to-name map
 * and a page, plus which preset is current. States are created on first lookup with the default
 * filter, empty names and page 0, so every getter returns a state, even for a key that is not a
 * listed preset.
 */
package app.browse;

import com.zenledor.android.network.model.catalog.PresetDto;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PresetStore {
    public enum MediaType { ALL, MOVIE, SERIES }

    private static final class State {
        BrowseQuery filter = BrowseQuery.defaultFilter();
        Map names = Collections.emptyMap();
        int page;
    }

    private final List<PresetDto> presets;
    private final Map states = new HashMap<>();
    private String currentKey;

    /**
     * The first preset is current unless startKey names a listed preset.
     */
    public PresetStore(List presets, String startKey) {
        this.presets = presets;
        this.currentKey = presets.isEmpty() ? "" : ((PresetDto) presets.get(0)).getKey();
        selectPreset(startKey);
    }

    /**
     * Null or unknown keys leave the current preset unchanged.
     */
    public void selectPreset(String key) {
        if (key != null && findPreset(key) != null) {
            currentKey = key;
        }
    }

    public String getCurrentKey() { return currentKey; }

    public PresetDto currentPreset() { return findPreset(currentKey); }

    private PresetDto findPreset(String key) {
        for (PresetDto preset : presets) {
            if (preset.getKey().equals(key)) return preset;
        }
        return null;
    }

    /**
     * Any lookup adds an entry, so allFilters includes every key ever read, not only those that
     * were set.
     */
    private State stateFor(String key) {
        State state = (State) states.get(key);
        if (state == null) {
            state = new State();
            states.put(key, state);
        }
        return state;
    }

    public BrowseQuery currentFilter() {
        return stateFor(currentKey).filter;
    }

    public BrowseQuery filterFor(String key) {
        return stateFor(key).filter;
    }

    public Map allFilters() {
        Map out = new HashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) states.entrySet()) {
            out.put((String) entry.getKey(), ((State) entry.getValue()).filter);
        }
        return out;
    }

    public MediaType currentMediaType() {
        PresetDto preset = currentPreset();
        return FilterLabels.mediaKindOf(currentFilter(), preset == null ? null : preset.getType());
    }

    public Map currentNames() {
        return stateFor(currentKey).names;
    }

    public Map namesFor(String key) {
        return stateFor(key).names;
    }

    public int getPage() {
        return stateFor(currentKey).page;
    }

    public void setPage(int page) {
        // Negative pages are stored as 0.
        stateFor(currentKey).page = Math.max(0, page);
    }

    /**
     * Names are copied into an unmodifiable map, so later changes to the caller's map do not leak
     * in; the page restarts at 0, which putState does not do.
     */
    public void resetCurrent(BrowseQuery filter, Map names) {
        State state = stateFor(currentKey);
        state.filter = filter;
        state.names = Collections.unmodifiableMap(new HashMap(names));
        state.page = 0;
    }

    public void putState(String key, BrowseQuery filter, Map names) {
        State state = stateFor(key);
        state.filter = filter;
        state.names = Collections.unmodifiableMap(new HashMap(names));
    }

    public List<PresetDto> getPresets() { return presets; }
}
