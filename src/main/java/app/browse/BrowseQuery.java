/*
 * An immutable set of browse filters (content type, text query, lists of numeric ids, rating
 * strings, IMDb and year bounds, dub/sub flags, play status, sort) that converts to and from a
 * list of key/value string pairs. Callers build one through the nested Builder, which normalizes
 * type, query and sort, and the private constructor freezes each list. fromPairs reads keys ending
 * in "[]" as repeated list entries and the rest as single values; toQueryPairs writes the same
 * keys back, leaving out values still at their defaults. equals and hashCode cover every field, so
 * two queries with the same filters compare equal.
 */
package app.browse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class BrowseQuery {
    /**
     * Always "all", "movie" or "series", because the only writers are the Builder default, setType
     * and the copy from an already built query.
     */
    private final String type;

    @NonNull
    private final String query;

    @NonNull
    private final List genres;

    @NonNull
    private final List countries;

    @NonNull
    private final List languages;

    @NonNull
    private final List qualities;

    @NonNull
    private final List companies;

    @NonNull
    private final List actors;

    @NonNull
    private final List directors;

    /**
     * Holds strings, while the other lists hold Integer ids; toQueryPairs casts each element to
     * String, so a list of any other type fails there.
     */
    @NonNull
    private final List ratings;

    /**
     * Each bound may be null on its own, and nothing checks that min is at most max.
     */
    @Nullable
    private final Float imdbMin;

    @Nullable
    private final Float imdbMax;

    @Nullable
    private final Integer yearMin;

    @Nullable
    private final Integer yearMax;

    private final boolean dubbed;
    private final boolean subbed;

    /**
     * Null means no play-status filter; any non-null value, even "", is emitted and counted as an
     * active filter.
     */
    @Nullable
    private final String playStatus;

    /**
     * "" means no sort; it is then left out of toQueryPairs.
     */
    @NonNull
    private final String sort;

    /**
     * The builder's lists are copied here, so changing a list after build does not reach the built
     * query.
     */
    private BrowseQuery(Builder builder) {
        this.type = builder.type;
        this.query = builder.query;
        this.genres = immutableCopy(builder.genres);
        this.countries = immutableCopy(builder.countries);
        this.languages = immutableCopy(builder.languages);
        this.qualities = immutableCopy(builder.qualities);
        this.companies = immutableCopy(builder.companies);
        this.actors = immutableCopy(builder.actors);
        this.directors = immutableCopy(builder.directors);
        this.ratings = immutableCopy(builder.ratings);
        this.imdbMin = builder.imdbMin;
        this.imdbMax = builder.imdbMax;
        this.yearMin = builder.yearMin;
        this.yearMax = builder.yearMax;
        this.dubbed = builder.dubbed;
        this.subbed = builder.subbed;
        this.playStatus = builder.playStatus;
        this.sort = builder.sort;
    }

    /**
     * All Builder defaults apply, so toQueryPairs returns an empty list and countActiveFilters
     * returns 0.
     */
    public static BrowseQuery defaultFilter() {
        return new Builder().build();
    }

    public static BrowseQuery fromPairs(List<String[]> pairs) {
        Builder b = new Builder();
        HashMap<String, List<Integer>> lists = new HashMap<>();
        List<String> rated = new ArrayList<>();
        for (String[] pair : pairs) {
            // Each pair needs at least two elements; a shorter array throws
            // ArrayIndexOutOfBoundsException.
            String k = pair[0];
            String v = pair[1];
            // Array keys are collected first and applied after the loop, so repeats add up:
            // "genres[]"="3" followed by "genres[]"="7" gives genres [3, 7].
            if (k.endsWith("[]")) {
                if ("rated[]".equals(k)) {
                    rated.add(v);
                } else {
                    // An id that does not parse as an integer, such as "abc" or "", is dropped and
                    // the rest of the list is kept.
                    Integer id = parseIntOrNull(v);
                    if (id != null) {
                        // Buckets are keyed by the full name including "[]", which is the form
                        // listOrEmpty asks for.
                        List<Integer> bucket = lists.get(k);
                        if (bucket == null) {
                            bucket = new ArrayList<>();
                            lists.put(k, bucket);
                        }
                        bucket.add(id);
                    }
                }
                continue;
            }
            // Scalar keys overwrite the builder field, so when a key appears twice the later value
            // wins; unknown keys are ignored.
            switch (k) {
                case "type":
                    b.setType(v);
                    break;
                case "q":
                    b.setQuery(v);
                    break;
                case "imdb_min":
                    // The bounds are written one at a time because each arrives as its own pair;
                    // an unparsable value sets the bound to null and clears any earlier value.
                    b.imdbMin = parseFloatOrNull(v);
                    break;
                case "imdb_max":
                    b.imdbMax = parseFloatOrNull(v);
                    break;
                case "year_min":
                    b.yearMin = parseIntOrNull(v);
                    break;
                case "year_max":
                    b.yearMax = parseIntOrNull(v);
                    break;
                case "dubbed":
                    // Only the exact string "1" turns the flag on; "true" or "0" leave it false.
                    b.setDubbed("1".equals(v));
                    break;
                case "subbed":
                    b.setSubbed("1".equals(v));
                    break;
                case "play_status":
                    b.setPlayStatus(v);
                    break;
                case "sort":
                    b.setSort(v);
                    break;
                default:
                    break;
            }
        }
        // Only these seven array names are read, so other "[]" keys are collected but never used.
        b.setGenres(listOrEmpty(lists, "genres"));
        b.setCountries(listOrEmpty(lists, "countries"));
        b.setLanguages(listOrEmpty(lists, "languages"));
        b.setQualities(listOrEmpty(lists, "qualities"));
        b.setCompanies(listOrEmpty(lists, "companies"));
        b.setActors(listOrEmpty(lists, "actors"));
        b.setDirectors(listOrEmpty(lists, "directors"));
        // The rated list is passed even when empty, which has the same effect as the Builder
        // default.
        b.setRatedList(rated);
        return b.build();
    }

    /**
     * An empty input maps to the shared empty list; any other input is copied and then wrapped, so
     * the result cannot be changed through the original list or through the wrapper.
     */
    private static List immutableCopy(List list) {
        return list.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
    }

    /**
     * The "[]" suffix is added here because fromPairs stores buckets under the raw key.
     */
    private static List listOrEmpty(Map map, String key) {
        List list = (List) map.get(key + "[]");
        return list != null ? list : Collections.emptyList();
    }

    @Nullable
    private static Float parseFloatOrNull(String str) {
        try {
            return Float.valueOf(str);
        } catch (NumberFormatException unused) {
            return null;
        }
    }

    @Nullable
    private static Integer parseIntOrNull(String str) {
        try {
            return Integer.valueOf(str);
        } catch (NumberFormatException unused) {
            return null;
        }
    }

    /**
     * Each element is cast to Integer, so the list must hold Integers; one pair is emitted per id,
     * in list order, all under the name plus "[]".
     */
    private static void appendIdParams(List<String[]> params, String name, List<Integer> ids) {
        Iterator it = ids.iterator();
        while (it.hasNext()) {
            Integer id = (Integer) it.next();
            params.add(new String[]{name + "[]", String.valueOf(id)});
        }
    }

    /**
     * A null value emits nothing.
     */
    private static void addNumberParam(List<String[]> params, String name, @Nullable Number value) {
        if (value == null) {
            return;
        }
        // A Float with no fractional part is written as an int, so 7.0f becomes "7" while 7.5f
        // stays "7.5"; Integer values such as 2020 go straight through String.valueOf.
        String out = (value instanceof Float) && value.floatValue() == Math.rint(value.floatValue())
                ? String.valueOf(value.intValue())
                : String.valueOf(value);
        params.add(new String[]{name, out});
    }

    public boolean isDubbed() {
        return this.dubbed;
    }

    @NonNull
    public List getGenres() {
        return this.genres;
    }

    @Nullable
    public Float getImdbMax() {
        return this.imdbMax;
    }

    @Nullable
    public Float getImdbMin() {
        return this.imdbMin;
    }

    @NonNull
    public List getLanguages() {
        return this.languages;
    }

    @NonNull
    public List getQualities() {
        return this.qualities;
    }

    @NonNull
    public String getQuery() {
        return this.query;
    }

    @NonNull
    public List getRatedList() {
        return this.ratings;
    }

    @NonNull
    public String getSort() {
        return this.sort;
    }

    public boolean isSubbed() {
        return this.subbed;
    }

    /**
     * A fresh mutable list is returned on each call.
     */
    @NonNull
    public List<String[]> toQueryPairs() {
        List<String[]> p = new ArrayList<>();
        // The default type "all" is left out, and so are an empty query and an empty sort further
        // down, which means a default query yields no pairs at all.
        if (!"all".equals(this.type)) {
            p.add(new String[]{"type", this.type});
        }
        if (!this.query.isEmpty()) {
            p.add(new String[]{"q", this.query});
        }
        // Lists are written in the same order and under the same "[]" names that fromPairs reads.
        appendIdParams(p, "genres", this.genres);
        appendIdParams(p, "countries", this.countries);
        appendIdParams(p, "languages", this.languages);
        appendIdParams(p, "qualities", this.qualities);
        appendIdParams(p, "companies", this.companies);
        appendIdParams(p, "actors", this.actors);
        appendIdParams(p, "directors", this.directors);
        // Rating values are written as is, under "rated[]", which fromPairs keeps as strings.
        Iterator it = this.ratings.iterator();
        while (it.hasNext()) {
            p.add(new String[]{"rated[]", (String) it.next()});
        }
        addNumberParam(p, "imdb_min", this.imdbMin);
        addNumberParam(p, "imdb_max", this.imdbMax);
        addNumberParam(p, "year_min", this.yearMin);
        addNumberParam(p, "year_max", this.yearMax);
        if (this.dubbed) {
            p.add(new String[]{"dubbed", "1"});
        }
        if (this.subbed) {
            p.add(new String[]{"subbed", "1"});
        }
        if (this.playStatus != null) {
            p.add(new String[]{"play_status", this.playStatus});
        }
        if (!this.sort.isEmpty()) {
            p.add(new String[]{"sort", this.sort});
        }
        return p;
    }

    @NonNull
    public String getType() {
        return this.type;
    }

    @Nullable
    public Integer getYearMax() {
        return this.yearMax;
    }

    @Nullable
    public Integer getYearMin() {
        return this.yearMin;
    }

    /**
     * Lists are compared element by element and in order, so genres [1, 2] and [2, 1] make the two
     * queries unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BrowseQuery)) {
            return false;
        }
        BrowseQuery that = (BrowseQuery) obj;
        if (this.dubbed == that.dubbed && this.subbed == that.subbed && this.type.equals(that.type)
                && this.query.equals(that.query) && this.genres.equals(that.genres)
                && this.countries.equals(that.countries) && this.languages.equals(that.languages)
                && this.qualities.equals(that.qualities) && this.companies.equals(that.companies)
                && this.actors.equals(that.actors) && this.directors.equals(that.directors)
                && this.ratings.equals(that.ratings) && Objects.equals(this.imdbMin, that.imdbMin)
                && Objects.equals(this.imdbMax, that.imdbMax) && Objects.equals(this.yearMin, that.yearMin)
                && Objects.equals(this.yearMax, that.yearMax)
                && Objects.equals(this.playStatus, that.playStatus) && this.sort.equals(that.sort)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return Objects.hash(new Object[]{this.type, this.query, this.genres, this.countries, this.languages,
                this.qualities, this.companies, this.actors, this.directors, this.ratings, this.imdbMin, this.imdbMax,
                this.yearMin, this.yearMax, Boolean.valueOf(this.dubbed), Boolean.valueOf(this.subbed), this.playStatus,
                this.sort});
    }

    /**
     * Counts filter groups, not values: each non-empty list counts once, an IMDb or year range
     * counts once whichever bound is set, and type, query and sort never count. For example,
     * genres [1, 2] with yearMin 2000 and dubbed set gives 3.
     */
    public int countActiveFilters() {
        int n = 0;
        for (List list : new List[]{this.genres, this.countries, this.languages, this.qualities, this.companies,
                this.actors, this.directors, this.ratings}) {
            if (!list.isEmpty()) {
                n++;
            }
        }
        if (this.imdbMin != null || this.imdbMax != null) {
            n++;
        }
        if (this.yearMin != null || this.yearMax != null) {
            n++;
        }
        if (this.dubbed) {
            n++;
        }
        if (this.subbed) {
            n++;
        }
        if (this.playStatus != null) {
            return n + 1;
        }
        return n;
    }

    @NonNull
    public List getActors() {
        return this.actors;
    }

    /**
     * The new builder starts from this query's values, so setting one field and building again
     * changes only that field.
     */
    @NonNull
    public Builder toBuilder() {
        return new Builder(this);
    }

    @NonNull
    public List getCompanies() {
        return this.companies;
    }

    @NonNull
    public List getCountries() {
        return this.countries;
    }

    @NonNull
    public List getDirectors() {
        return this.directors;
    }

    /**
     * Mutable and chainable; every setter returns this builder, and build can be called more than
     * once to make independent queries.
     */
    public static final class Builder {
        @NonNull private String type = "all";
        @NonNull private String query = "";
        @NonNull private List genres = Collections.emptyList();
        @NonNull private List countries = Collections.emptyList();
        @NonNull private List languages = Collections.emptyList();
        @NonNull private List qualities = Collections.emptyList();
        @NonNull private List companies = Collections.emptyList();
        @NonNull private List actors = Collections.emptyList();
        @NonNull private List directors = Collections.emptyList();
        @NonNull private List ratings = Collections.emptyList();
        @Nullable private Float imdbMin;
        @Nullable private Float imdbMax;
        @Nullable private Integer yearMin;
        @Nullable private Integer yearMax;
        private boolean dubbed;
        private boolean subbed;
        @Nullable private String playStatus;
        @NonNull private String sort = "";

        public Builder() {
        }

        /**
         * The lists are shared as they stand; they are the unmodifiable ones from the source, so
         * build copies them again into new lists.
         */
        Builder(@NonNull BrowseQuery source) {
            this.type = source.type;
            this.query = source.query;
            this.genres = source.genres;
            this.countries = source.countries;
            this.languages = source.languages;
            this.qualities = source.qualities;
            this.companies = source.companies;
            this.actors = source.actors;
            this.directors = source.directors;
            this.ratings = source.ratings;
            this.imdbMin = source.imdbMin;
            this.imdbMax = source.imdbMax;
            this.yearMin = source.yearMin;
            this.yearMax = source.yearMax;
            this.dubbed = source.dubbed;
            this.subbed = source.subbed;
            this.playStatus = source.playStatus;
            this.sort = source.sort;
        }

        /**
         * List setters keep the caller's reference without copying or checking for null, so
         * changes made to that list before build end up in the result.
         */
        @NonNull public Builder setActors(@NonNull List actors) {
            this.actors = actors;
            return this;
        }

        @NonNull public Builder setCompanies(@NonNull List companies) {
            this.companies = companies;
            return this;
        }

        @NonNull public Builder setCountries(@NonNull List countries) {
            this.countries = countries;
            return this;
        }

        @NonNull
        public Builder setDirectors(@NonNull List directors) {
            this.directors = directors;
            return this;
        }

        @NonNull public Builder setDubbed(boolean dubbed) {
            this.dubbed = dubbed;
            return this;
        }

        @NonNull public Builder setGenres(@NonNull List genres) {
            this.genres = genres;
            return this;
        }

        /**
         * Both bounds are replaced together; passing null for one clears it.
         */
        @NonNull public Builder setImdbRange(@Nullable Float min, @Nullable Float max) {
            this.imdbMin = min;
            this.imdbMax = max;
            return this;
        }

        @NonNull public Builder setLanguages(@NonNull List languages) {
            this.languages = languages;
            return this;
        }

        @NonNull public Builder setPlayStatus(@Nullable String playStatus) {
            this.playStatus = playStatus;
            return this;
        }

        @NonNull
        public Builder setQualities(@NonNull List qualities) {
            this.qualities = qualities;
            return this;
        }

        /**
         * " drama " is stored as "drama" and null becomes "", so the query field is never null.
         */
        @NonNull public Builder setQuery(@Nullable String query) {
            this.query = query != null ? query.trim() : "";
            return this;
        }

        @NonNull
        public Builder setRatedList(@NonNull List ratings) {
            this.ratings = ratings;
            return this;
        }

        /**
         * Null becomes "", which toQueryPairs treats as no sort.
         */
        @NonNull public Builder setSort(@Nullable String sort) {
            this.sort = sort != null ? sort : "";
            return this;
        }

        @NonNull public Builder setSubbed(boolean subbed) {
            this.subbed = subbed;
            return this;
        }

        @NonNull public Builder setType(@Nullable String type) {
            // Any value other than "movie" or "series", null included, becomes "all"; "Movie" with
            // a capital letter also becomes "all", because the comparison is exact.
            this.type = (!"movie".equals(type) && !"series".equals(type)) ? "all" : type;
            return this;
        }

        @NonNull public Builder setYearRange(@Nullable Integer min, @Nullable Integer max) {
            this.yearMin = min;
            this.yearMax = max;
            return this;
        }

        @NonNull public BrowseQuery build() {
            return new BrowseQuery(this);
        }
    }
}
