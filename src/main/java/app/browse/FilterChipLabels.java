/*
 * Turns the current BrowseQuery into short chip strings by looking up genre names and sort titles
 * in CatalogOptions. Each method returns the caller's fallback label when nothing is selected, the
 * options are null or no entry matches. Counts and ratings are formatted through TextFormatter.
 */
package app.browse;

import app.util.TextFormatter;

import com.zenledor.android.network.model.catalog.CatalogOptions;
import com.zenledor.android.network.model.catalog.KeyTitle;
import com.zenledor.android.network.model.catalog.GenreCard;

import java.util.List;
import java.util.Locale;

/** Builds the labels shown on the filter sheet's summary chips. */
public abstract class FilterChipLabels {

    /** Names the first selected genre, followed by a +count for the other selected ones. */
    public static String genreLabel(BrowseQuery filter, CatalogOptions options, String anyLabel) {
        if (filter.getGenres().isEmpty() || options == null) {
            return anyLabel;
        }
        // Only genres listed for the filter's current type are searched, so a selected id missing
        // from that list yields anyLabel.
        List all = options.genresFor(filter.getType());
        String first = null;
        int key = ((Integer) filter.getGenres().get(0)).intValue();
        for (int i = 0; i < all.size(); i = i + 1) {
            GenreCard genre = (GenreCard) all.get(i);
            if (genre.getId() == key) {
                first = genre.getName();
                break;
            }
        }
        if (first == null) {
            return anyLabel;
        }
        // For example, three selected genres give extra = 2 and a label of the first name, then "
        // +", then 2 as formatted by formatNumber.
        int extra = filter.getGenres().size() - 1;
        if (extra <= 0) {
            return first;
        }
        return first + " +" + TextFormatter.formatNumber(extra);
    }

    public static String ratingLabel(BrowseQuery filter, String anyLabel, String valueFormat) {
        Float min = filter.getImdbMin();
        if (min == null) {
            return anyLabel;
        }
        // The rating reaches valueFormat already formatted as text, so the format needs a %s-style
        // placeholder.
        return String.format(Locale.ROOT, valueFormat, formatRating(min.floatValue()));
    }

    public static String formatRating(float value) {
        String digits;
        // Whole values lose their fraction, so 7.0 becomes "7", while 7.5 stays "7.5" before its
        // digits are localised and its '.' is replaced by the character in dot.
        if (value == (float) Math.rint(value)) {
            digits = String.valueOf((int) value);
        } else {
            digits = String.valueOf(value);
        }
        String dot = "\u066b";
        return TextFormatter.toLocalDigits(digits).replace('.', dot.charAt(0));
    }

    public static String sortLabel(BrowseQuery filter, CatalogOptions options, String fallback) {
        // An empty sort key means no sort is chosen.
        if (filter.getSort().isEmpty() || options == null) {
            return fallback;
        }
        List sorts = options.getSorts();
        for (int i = 0; i < sorts.size(); i = i + 1) {
            KeyTitle option = (KeyTitle) sorts.get(i);
            if (option.getKey().equals(filter.getSort())) {
                return option.getTitle();
            }
        }
        return fallback;
    }

    /** Pairs a base chip label with its active-selection count. */
    public static String appendCount(int count, String base) {
        // A zero or negative count leaves the base label unchanged.
        if (count <= 0) {
            return base;
        }
        return base + " · " + TextFormatter.formatNumber(count);
    }
}
