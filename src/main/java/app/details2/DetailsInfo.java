package app.details2;

import com.zenledor.android.models.single_details.Country;

import java.util.ArrayList;
import java.util.List;

/**
 * Details metadata rows. Rows are built only from non-blank values, and the
 * order is fixed.
 */
public abstract class DetailsInfo {

    public enum InfoType {
        ORIGINAL_TITLE,
        RELEASE,
        LANGUAGES,
        COUNTRIES,
        COMPANIES,
        WRITERS,
        AWARDS
    }

    /** One labelled metadata line rendered in the details information grid. */
    public static final class InfoRow {
        public final InfoType type;
        public final String value;

        InfoRow(InfoType type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    /** Builds all supplied metadata rows in the UI's canonical display order. */
    public static List<InfoRow> buildInfoRows(ItemDetails details) {
        // The capacity is 7, one slot per InfoType.
        List<InfoRow> rows = new ArrayList<>(7);
        String originalTitle = details.originalTitle == null ? ""
            : details.originalTitle.trim();
        String title = details.title == null ? "" : details.title.trim();

        // Skip the original title when it only repeats the title.
        if (!originalTitle.equalsIgnoreCase(title)) {
            addInfoRow(rows, InfoType.ORIGINAL_TITLE, originalTitle);
        }

        // A malformed or missing release date formats to "", which drops the row.
        addInfoRow(rows, InfoType.RELEASE,
            DetailsFormatter.formatReleaseDate(details.releaseDateText));
        addInfoRow(rows, InfoType.LANGUAGES, joinNames(details.languages));

        List<String> countryNames = new ArrayList<>();
        // Null countries and countries without a name are skipped. The list itself must be
        // non-null.
        for (Country country : details.countries) {
            if (country != null && country.getName() != null) {
                countryNames.add(country.getName());
            }
        }
        addInfoRow(rows, InfoType.COUNTRIES, joinNames(countryNames));
        addInfoRow(rows, InfoType.COMPANIES, joinNames(details.companies));
        addInfoRow(rows, InfoType.WRITERS, joinNames(details.writers));
        // A null or blank awards value adds no row.
        addInfoRow(rows, InfoType.AWARDS, details.awards);
        return rows;
    }

    private static void addInfoRow(List<InfoRow> rows, InfoType type, String value) {
        // Null and whitespace-only values never become rows. Stored values are trimmed.
        if (value != null && !value.trim().isEmpty()) {
            rows.add(new InfoRow(type, value.trim()));
        }
    }

    /**
     * Joins non-blank, trimmed names using the Persian list separator.
     */
    private static String joinNames(List<String> names) {
        StringBuilder builder = new StringBuilder();
        // names must be non-null. For example, ["a", " ", "b "] gives "a، b".
        for (String name : names) {
            if (name == null || name.trim().isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("، ");
            }
            builder.append(name.trim());
        }
        return builder.toString();
    }
}
