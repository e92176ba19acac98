/*
 * Filter choices for catalog browsing: types, sorts, ratings, qualities, countries, languages,
 * genres keyed by content type, and a year range. Each getter swaps a missing value for an empty
 * collection or a default Years, so none of them returns null. genresFor picks one genre list or
 * merges the movie and series lists.
 */
package com.zenledor.android.network.model.catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class CatalogOptions {
    @SerializedName("types") private List<KeyTitle> types;
    @SerializedName("sorts") private List<KeyTitle> sorts;
    @SerializedName("rated") private List<KeyTitle> rated;
    @SerializedName("qualities") private List<GenreCard> qualities;
    @SerializedName("countries") private List<GenreCard> countries;
    @SerializedName("languages") private List<GenreCard> languages;
    @SerializedName("genres") private Map<String, List<GenreCard>> genres;
    @SerializedName("years") private Years years;

    public static class Years {
        /**
         * These defaults apply when the years object lacks a key, and also when getYears builds a
         * fresh Years because the whole object is absent.
         */
        @SerializedName("min") private int min = 1900;
        @SerializedName("max") private int max = 2026;

        public int getMin() { return min; }
        /**
         * Clamps max up to min, so min 2000 with max 1990 gives a range of 2000 to 2000.
         */
        public int getMax() { return Math.max(max, min); }
    }

    private static <T> List<T> orEmpty(List<T> value) {
        // Collections.emptyList is immutable. A non-null list is returned as stored, not copied.
        return value == null ? Collections.emptyList() : value;
    }

    public List<KeyTitle> getTypes() { return orEmpty(types); }
    public List<KeyTitle> getSorts() { return orEmpty(sorts); }
    public List<KeyTitle> getRated() { return orEmpty(rated); }
    public List<GenreCard> getQualities() { return orEmpty(qualities); }
    public List<GenreCard> getCountries() { return orEmpty(countries); }
    public List<GenreCard> getLanguages() { return orEmpty(languages); }
    public Map<String, List<GenreCard>> getGenres() { return genres == null ? Collections.emptyMap() : genres; }
    public Years getYears() { return years == null ? new Years() : years; }

    /** Genre list for a given type. Any type other than movie or series merges movie and series genres. */
    public List<GenreCard> genresFor(String type) {
        // For movie or series, the stored list itself is returned, so caller changes to it reach
        // this object.
        List<GenreCard> movieGenres = orEmpty(getGenres().get("movie"));
        List<GenreCard> seriesGenres = orEmpty(getGenres().get("series"));
        if ("movie".equals(type)) return movieGenres;
        if ("series".equals(type)) return seriesGenres;

        // Keys are genre ids, and LinkedHashMap keeps first-insertion order. With movie [1 Action,
        // 2 Drama] and series [2 Drama, 3 Crime], the result is Action, the movie's Drama, then
        // Crime.
        Map<Object, GenreCard> merged = new LinkedHashMap<>();
        for (GenreCard genre : movieGenres) merged.put(genre.getId(), genre);
        for (GenreCard genre : seriesGenres) {
            // This check keeps the movie card when both lists share an id; a plain put would swap
            // in the series card.
            if (!merged.containsKey(genre.getId())) merged.put(genre.getId(), genre);
        }
        return new ArrayList<>(merged.values());
    }
}
