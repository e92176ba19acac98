package app.browse;

import com.zenledor.android.R;
import com.zenledor.android.network.model.catalog.CatalogOptions;
import com.zenledor.android.network.model.catalog.KeyTitle;
import com.zenledor.android.network.model.catalog.GenreCard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Immutable snapshot of catalog options plus the current filters. Changes are produced
 * via {@link BrowseQuery.Builder}. Labels for chosen id values are stored alongside. */
public final class FilterState {

    public enum FilterType {
        TYPE(R.string.filter_kind_type),
        SORT(R.string.filter_kind_sort),
        GENRE(R.string.filter_kind_genre),
        COUNTRY(R.string.filter_kind_country),
        LANGUAGE(R.string.filter_kind_language),
        QUALITY(R.string.filter_kind_quality),
        RATED(R.string.filter_kind_rated),
        COMPANY(R.string.filter_kind_company),
        ACTOR(R.string.filter_kind_actor),
        DIRECTOR(R.string.filter_kind_director);

        public final int resId;
        FilterType(int resId) { this.resId = resId; }
    }

    public static final class Choice {
        public final String key;
        public final String label;
        public final boolean selected;
        public Choice(String key, String label, boolean selected) {
            this.key = key; this.label = label; this.selected = selected;
        }
    }

    private final CatalogOptions options;
    private final BrowseQuery filters;
    private final Map labels; // composite key -> label

    public FilterState(CatalogOptions options, BrowseQuery filters, Map labels) {
        this.options = options;
        this.filters = filters;
        // The map is copied before wrapping, so later changes to the caller's map never reach this
        // state, and getLabels() hands out a read-only view.
        this.labels = Collections.unmodifiableMap(new HashMap<>(labels));
    }

    /**
     * Only the id-based axes map to a list. TYPE, SORT and RATED get an empty list. The list comes
     * straight from the filter, so callers copy it before changing it.
     */
    private List idsFor(FilterType t) {
        switch (t) {
            case GENRE: return filters.getGenres();
            case COUNTRY: return filters.getCountries();
            case LANGUAGE: return filters.getLanguages();
            case QUALITY: return filters.getQualities();
            case COMPANY: return filters.getCompanies();
            case ACTOR: return filters.getActors();
            case DIRECTOR: return filters.getDirectors();
            default: return Collections.emptyList();
        }
    }

    /** Narrow the currently-selected genre ids to those still present in the type-specific list. */
    private List genreIdsFor(String type) {
        // The current selection order is kept. If the type offers no genres, every selected genre
        // is dropped.
        Set allowedIds = new HashSet<>();
        for (GenreCard g : options.genresFor(type)) allowedIds.add(g.getId());
        List kept = new ArrayList<>();
        for (Integer id : (List<Integer>) filters.getGenres()) {
            if (allowedIds.contains(id)) kept.add(id);
        }
        return kept;
    }

    private static List toChoices(List titles, List selected) {
        List out = new ArrayList<>(titles.size());
        for (KeyTitle t : (List<KeyTitle>) titles) {
            out.add(new Choice(t.getKey(), t.getTitle(), selected.contains(t.getKey())));
        }
        return out;
    }

    /** Key under which the label for an id-based filter value is stored. */
    static String labelKey(FilterType t, String id) {
        // The axis name prefix keeps the same id on different axes apart. For example, ACTOR with
        // "42" gives "ACTOR:42", while DIRECTOR with "42" gives "DIRECTOR:42".
        return t.name() + ":" + id;
    }

    private static List namedChoices(List items, List selected) {
        List out = new ArrayList<>(items.size());
        for (GenreCard n : (List<GenreCard>) items) {
            // The choice key is the id's text form, but the selection holds Integers, so the
            // lookup uses the Integer id.
            out.add(new Choice(String.valueOf(n.getId()), n.getName(),
                    selected.contains(n.getId())));
        }
        return out;
    }

    /** Parse an id that round-tripped through a String key. Null on non-numeric input instead
     * of letting NumberFormatException escape. */
    private static Integer parseIdOrNull(String s) {
        try {
            // Empty, null, non-numeric and out-of-int-range text all end up as null here.
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private List labeledChoices(FilterType type, List selected) {
        // Selected items show the stored label, or `#id` when none was stored.
        List out = new ArrayList<>(selected.size());
        for (Integer id : (List<Integer>) selected) {
            String stored = (String) labels.get(labelKey(type, String.valueOf(id)));
            // For example, an ACTOR id 42 with no stored label shows as "#42".
            String label = stored != null ? stored : "#" + id;
            out.add(new Choice(String.valueOf(id), label, /* selected = */ true));
        }
        return out;
    }

    private static BrowseQuery.Builder applyIds(BrowseQuery.Builder builder, FilterType type,
                                      List ids) {
        switch (type) {
            case GENRE: return builder.setGenres(ids);
            case COUNTRY: return builder.setCountries(ids);
            case LANGUAGE: return builder.setLanguages(ids);
            case QUALITY: return builder.setQualities(ids);
            case COMPANY: return builder.setCompanies(ids);
            case ACTOR: return builder.setActors(ids);
            case DIRECTOR: return builder.setDirectors(ids);
            // TYPE, SORT and RATED fall through here, so ids passed for them are ignored.
            default: return builder;
        }
    }

    private List sortChoices() {
        // "relevance" is only offered while there is a query, since it has nothing to rank without
        // one.
        boolean hasQuery = !filters.getQuery().isEmpty();
        List out = new ArrayList<>();
        for (KeyTitle s : options.getSorts()) {
            if (!hasQuery && "relevance".equals(s.getKey())) continue;
            out.add(new Choice(s.getKey(), s.getTitle(), s.getKey().equals(filters.getSort())));
        }
        return out;
    }

    /**
     * The key is typed Object so that an Integer id goes to remove(Object). An int would remove by
     * index instead. Only the first occurrence is removed; an absent key is appended.
     */
    private static List toggled(List list, Object key) {
        List out = new ArrayList<>(list);
        if (!out.remove(key)) out.add(key);
        return out;
    }

    /** Stores {@code label} for the id {@code key} and adds the id to the selection of
     * {@code type} if it isn't selected yet. Non-numeric keys leave the state unchanged. */
    public FilterState withLabeledValue(FilterType type, String key, String label) {
        Integer id = parseIdOrNull(key);
        // Returning the same instance lets callers compare by identity to see that nothing
        // changed.
        if (id == null) return this;
        Map newLabels = new HashMap<>(labels);
        // The label is stored or overwritten even when the id is already selected.
        newLabels.put(labelKey(type, key), label);
        BrowseQuery newFilters = filters;
        if (!idsFor(type).contains(id)) {
            List ids = new ArrayList<>(idsFor(type));
            ids.add(id);
            newFilters = applyIds(filters.toBuilder(), type, ids).build();
        }
        return new FilterState(options, newFilters, newLabels);
    }

    public List choices(FilterType type) {
        switch (type) {
            case TYPE:
                // TYPE is single-choice, so the selection is a one-element list.
                return toChoices(options.getTypes(),
                        Collections.singletonList(filters.getType()));
            case SORT:
                return sortChoices();
            case GENRE:
                // The genres offered depend on the current type.
                return namedChoices(options.genresFor(filters.getType()),
                        filters.getGenres());
            case COUNTRY:
                return namedChoices(options.getCountries(), filters.getCountries());
            case LANGUAGE:
                return namedChoices(options.getLanguages(), filters.getLanguages());
            case QUALITY:
                return namedChoices(options.getQualities(), filters.getQualities());
            case RATED:
                return toChoices(options.getRated(), filters.getRatedList());
            case COMPANY:
            case ACTOR:
            case DIRECTOR:
                // Search-populated id lists: show the selected values with their remembered labels.
                return labeledChoices(type, idsFor(type));
            default:
                return Collections.emptyList();
        }
    }

    /** Filters that keep only the current type and query. */
    public BrowseQuery defaultFilters() {
        return new BrowseQuery.Builder()
                .setType(filters.getType())
                .setQuery(filters.getQuery())
                .build();
    }

    public BrowseQuery getFilters() {
        return filters;
    }

    /** True when the section has more than 12 choices. */
    public boolean hasMoreChoices(FilterType type) {
        // This rebuilds the whole choice list on every call.
        return choices(type).size() > 12;
    }

    public Map getLabels() {
        return labels;
    }

    public CatalogOptions getOptions() {
        return options;
    }

    /** All selected items first, followed by at most 12 of the first unselected entries from
     * the full list. */
    public List visibleChoices(FilterType type) {
        // Selected entries are never capped. For example, 3 selected out of 20 gives 3 + 12 = 15
        // entries, in the original order within each group.
        List all = choices(type);
        List selected = new ArrayList<>();
        List rest = new ArrayList<>();
        for (Choice c : (List<Choice>) all) {
            if (c.selected) selected.add(c);
            else if (rest.size() < 12) rest.add(c);
        }
        selected.addAll(rest);
        return selected;
    }

    /** Replace the selection for {@code type} with {@code keys}. Keys are routed to the
     * right setter shape by {@code type}: {@link BrowseQuery#getRatedList()} is textual,
     * everything else is id-based (parsed from String). Bad keys are dropped silently. */
    public BrowseQuery withValues(FilterType type, Collection keys) {
        BrowseQuery.Builder b;
        if (type == FilterType.RATED) {
            // Rated keys are textual and are copied without parsing.
            b = filters.toBuilder().setRatedList(new ArrayList<>(keys));
        } else {
            List ids = new java.util.ArrayList<>(keys.size());
            for (String k : (Collection<String>) keys) {
                Integer id = parseIdOrNull(k);
                // Keys that don't parse are dropped. For TYPE and SORT the keys are ignored
                // entirely, because applyIds leaves the builder unchanged.
                if (id != null) ids.add(id);
            }
            b = applyIds(filters.toBuilder(), type, ids);
        }
        return b.build();
    }

    /**
     * This returns a BrowseQuery, not a FilterState. Callers wrap it with withFilters() to keep
     * options and labels.
     */
    public BrowseQuery withChoice(FilterType type, String key) {
        BrowseQuery.Builder b = filters.toBuilder();
        switch (type) {
            case TYPE:
                // Genre list is type-specific — keep only ids valid for the new type.
                b = b.setType(key).setGenres(genreIdsFor(key));
                break;
            case SORT:
                // Picking the active sort clears it
                b = b.setSort(key.equals(filters.getSort()) ? "" : key);
                break;
            case RATED:
                b = b.setRatedList(toggled(filters.getRatedList(), key));
                break;
            default: {
                Integer id = parseIdOrNull(key);
                // A non-numeric key leaves the current filters unchanged.
                if (id == null) return filters;
                b = applyIds(b, type, toggled(idsFor(type), id));
                break;
            }
        }
        return b.build();
    }

    public FilterState withFilters(BrowseQuery f) {
        // Labels are kept as they are, including labels for ids the new filters no longer select.
        return new FilterState(options, f, labels);
    }

    public BrowseQuery withDubbed(boolean value) {
        return filters.toBuilder().setDubbed(value).build();
    }

    public BrowseQuery withRating(float min, float max) {
        // Values at the slider bounds collapse to null
        Float newMin = min <= 0f ? null : min;
        // For example, (0, 10) gives (null, null), so there is no IMDb constraint, while (2.5, 10)
        // gives (2.5, null).
        Float newMax = max >= 10f ? null : max;
        return filters.toBuilder().setImdbRange(newMin, newMax).build();
    }

    public BrowseQuery withSubtitles(boolean value) {
        return filters.toBuilder().setSubbed(value).build();
    }

    public BrowseQuery withYearRange(int yearFrom, int yearTo) {
        CatalogOptions.Years range = options.getYears();
        // Drop the bound that reaches the slider edge.
        Integer newFrom = yearFrom <= range.getMin() ? null : yearFrom;
        Integer newTo = yearTo >= range.getMax() ? null : yearTo;
        return filters.toBuilder().setYearRange(newFrom, newTo).build();
    }
}
