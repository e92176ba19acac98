/*
 * Builds the info-panel rows from ItemDetails in the order of the Type enum, adding a row only
 * when its text has something besides whitespace. List facts are joined into one string first, so
 * a null or empty list adds nothing.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import app.details2.ItemDetails;

/** The facts of a title's info panel, one row per fact the title has. */
public final class InfoRows {

    public enum Type { ORIGINAL_TITLE, RELEASE, RUNTIME, GENRES, COUNTRIES, LANGUAGES, STUDIO, WRITERS, AWARDS }

    public static final class Row {
        public final Type type;
        public final String value;

        Row(Type type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    private InfoRows() {
    }

    /** Rows in a fixed order; empty facts are left out. */
    public static List<Row> collect(ItemDetails details) {
        List<Row> rows = new ArrayList<>();
        add(rows, Type.ORIGINAL_TITLE, details.originalTitle);
        add(rows, Type.RELEASE, details.releaseYear);
        add(rows, Type.RUNTIME, details.runtimeText);
        add(rows, Type.GENRES, details.genreNames);
        add(rows, Type.COUNTRIES, details.countriesText);
        add(rows, Type.LANGUAGES, join(details.languages));
        add(rows, Type.STUDIO, join(details.companies));
        add(rows, Type.WRITERS, join(details.writers));
        add(rows, Type.AWARDS, details.awards);
        return rows;
    }

    private static void add(List<Row> rows, Type type, String value) {
        // The stored value is trimmed, e.g. "  2010 " becomes "2010"; a value of only spaces adds
        // no row.
        if (value != null && !value.trim().isEmpty()) rows.add(new Row(type, value.trim()));
    }

    private static String join(List<String> values) {
        // Null gives "", which add then skips; other lists are joined with the separator in their
        // given order.
        return values == null ? "" : String.join("، ", values);
    }
}
