/*
 * Builds the label that summarises the active filters. It counts them, describes one chosen in a
 * fixed priority order and adds "+N" for the rest, then wraps the text in the pattern. For
 * example, three active filters with the first genre described as "Ação" give "Ação +2" inside the
 * pattern. If no filter can be described, the count alone is formatted with countFormat.
 */
package app.browse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.TextFormatter;

import com.zenledor.android.network.model.catalog.CatalogOptions;

/** Gera o rótulo dos filtros ativos.
 * Mostra 1 filtro + N restantes (ex.: "Gênero (A) +2"). Strings
 * localizadas ficam em {@link LabelFormats}.
 */
public abstract class ResultLabelFormatter {
    /** Formata o rótulo com filtros ativos, ou null se a query está vazia. */
    @Nullable
    public static String formatLabel(@NonNull BrowseQuery query, @Nullable CatalogOptions options, @NonNull LabelFormats formats) {
        int count = query.countActiveFilters();
        // With no active filters there is nothing to show, so the caller gets null.
        if (count == 0) return null;
        String first = describeFilters(query, options, formats);
        if (first == null) {
            first = String.format(formats.countFormat, TextFormatter.formatNumber(count));
        } else if (count > 1) {
            first = first + " +" + TextFormatter.formatNumber(count - 1);
        }
        return String.format(formats.pattern, first);
    }

    /** Retorna o primeiro filtro mais relevante, ou null se nenhum é descritível. */
    @Nullable
    private static String describeFilters(@NonNull BrowseQuery query, @Nullable CatalogOptions options, @NonNull LabelFormats formats) {
        // The priority order is dubbed, subbed, first genre, minimum IMDb rating, then a year
        // range; the first that applies wins.
        if (query.isDubbed()) return formats.allLabel;
        if (query.isSubbed()) return formats.newLabel;
        if (!query.getGenres().isEmpty() && options != null) {
            // A copy of the query keeping only the first genre is built, so genreLabel describes a
            // single genre; an empty result falls through to the checks below.
            String genre = FilterChipLabels.genreLabel(query.toBuilder().setGenres(query.getGenres().subList(0, 1)).build(), options, "");
            if (!genre.isEmpty()) return genre;
        }
        if (query.getImdbMin() != null) {
            return String.format(formats.priceFormat, FilterChipLabels.formatRating(query.getImdbMin().floatValue()));
        }
        // A year range is described only when both ends are set; a range with only one end set
        // falls through to null.
        if (query.getYearMin() != null && query.getYearMax() != null) {
            return String.format(formats.yearFormat, TextFormatter.formatNumber(query.getYearMin().intValue()), TextFormatter.formatNumber(query.getYearMax().intValue()));
        }
        return null;
    }

    /** Strings localizadas usadas na formatação. */
    public static final class LabelFormats {
        final String pattern;
        final String allLabel;
        final String newLabel;
        final String priceFormat;
        final String yearFormat;
        final String countFormat;

        public LabelFormats(@NonNull String pattern, @NonNull String allLabel, @NonNull String newLabel, @NonNull String priceFormat, @NonNull String yearFormat, @NonNull String countFormat) {
            this.pattern = pattern;
            this.allLabel = allLabel;
            this.newLabel = newLabel;
            this.priceFormat = priceFormat;
            this.yearFormat = yearFormat;
            this.countFormat = countFormat;
        }
    }
}
