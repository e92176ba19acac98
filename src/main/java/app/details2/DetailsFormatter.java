package app.details2;

import app.util.PersianDate;
import app.util.TextFormatter;
import com.zenledor.android.R;
import com.zenledor.android.models.single_details.Country;

import java.util.ArrayList;
import java.util.List;

import app.home.TimeFormatter;

/**
 * Text formatting for the details page: runtime, the Shamsi release date, and
 * the little strings poured into the metadata row
 * (year / runtime / certificate / country).
 */
public final class DetailsFormatter {

    private final TimeFormatter.StringResolver resources;

    public DetailsFormatter(TimeFormatter.StringResolver resources) {
        this.resources = resources;
    }

    private String formatRuntime(int minutes) {
        // Zero or negative minutes give "".
        if (minutes <= 0) {
            return "";
        }
        // For example, 135 gives 2 hours and 15 minutes, 45 gives minutes only, and 120 gives
        // hours only.
        int hours = minutes / 60;
        int mins = minutes % 60;
        if (hours == 0) {
            return String.format(resources.get(R.string.duration_minutes), TextFormatter.pad(mins));
        }
        if (mins == 0) {
            return String.format(resources.get(R.string.duration_hours), TextFormatter.pad(hours));
        }
        return String.format(resources.get(R.string.duration_hours_minutes),
            TextFormatter.pad(hours), TextFormatter.pad(mins));
    }

    /**
     * Formats a raw "YYYY-MM-DD[...]" release date as a Shamsi date. Rejects
     * values that don't match the expected shape — worst case is showing nothing
     * rather than crashing on malformed data.
     */
    public static String formatReleaseDate(String raw) {
        // The value must start with a four-digit year, a two-digit month and a two-digit day
        // joined by dashes. Anything may follow, so "2021-03-05T10:00" passes and "2021-3-5" does
        // not.
        if (raw == null || !raw.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            return "";
        }
        try {
            int y = Integer.parseInt(raw.substring(0, 4));
            int m = Integer.parseInt(raw.substring(5, 7));
            int d = Integer.parseInt(raw.substring(8, 10));
            // Only the broad range of month 1–12 and day 1–31 is checked before conversion.
            if (m < 1 || m > 12 || d < 1 || d > 31) {
                return "";
            }
            return PersianDate.fromGregorian(y, m, d).formatFull();
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** The little strings poured into the metadata row (year / runtime / certificate / country). */
    public static final class Metadata {
        public final String year;
        public final String runtime;
        public final String certificate;
        public final String country;

        Metadata(String year, String runtime, String certificate, String country) {
            this.year = year;
            this.runtime = runtime;
            this.certificate = certificate;
            this.country = country;
        }
    }

    /** Builds the metadata row from the item's fields and its country names. */
    public Metadata buildMetadata(ItemDetails details) {
        // details.countries must be non-null. Null countries and unnamed countries are skipped.
        List<String> countries = new ArrayList<>(details.countries.size());
        for (Country country : details.countries) {
            if (country != null && country.getName() != null) {
                countries.add(country.getName());
            }
        }
        // The arguments are positional: shareReleaseDate fills the release-date slot and rated fills
        // the certificate slot.
        return buildMetadataFrom(details.shareReleaseDate, details.runtime, details.rated, countries);
    }

    /**
     * Builds the little metadata-row strings from already-normalized fields:
     *
     *   year     — first 4 chars of the release date, null-safe
     *   runtime  — minutes formatted via {@link #formatRuntime}
     *   certificate / genre — the trimmed raw value (blank when absent)
     *   country  — first of all countries, blank when none
     */
    public Metadata buildMetadataFrom(String releaseDate, int runtime,
                                      String certificate, List<String> countries) {
        String rawRelease = releaseDate != null ? releaseDate.trim() : "";
        // Fewer than four characters give an empty year. For example, "2019-05-01" gives "2019"
        // before normalization.
        String year = rawRelease.length() >= 4
            ? TextFormatter.normalize(rawRelease.substring(0, 4))
            : "";
        return new Metadata(
            year,
            formatRuntime(runtime),
            certificate != null ? certificate.trim() : "",
            countries.isEmpty() ? "" : countries.get(0));
    }
}
