/*
 * Names the rows that can be hidden and converts between a list of row names, a stored
 * comma-separated string and an EnumSet.
 */
package com.zenledor.android.core.config;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public enum HiddenRow {
    REQUEST("request"), REPORTS("reports"), RATE("rate"), TERMS("terms"), CONTACT("contact");

    private final String value;
    HiddenRow(String value) { this.value = value; }

    /**
     * Trims each entry and drops null or unknown names, keeping order and duplicates: [" rate",
     * "foo", "terms"] gives "rate,terms".
     */
    public static String toCsv(List<String> rows) {
        StringBuilder out = new StringBuilder();
        for (String raw : rows == null ? Collections.<String>emptyList() : rows) {
            HiddenRow row = fromValue(raw == null ? "" : raw.trim());
            if (row == null) continue;
            if (out.length() > 0) out.append(",");
            out.append(row.value);
        }
        return out.toString();
    }

    private static HiddenRow fromValue(String v) {
        for (HiddenRow r : values()) if (r.value.equals(v)) return r;
        return null;
    }

    public static Set<HiddenRow> parseRows(String csv) {
        // null means nothing was stored and hides every row. An empty string splits into one empty
        // token, which yields an empty set.
        if (csv == null) return allRows();
        Set<HiddenRow> out = EnumSet.noneOf(HiddenRow.class);
        for (String t : csv.split(",")) {
            HiddenRow row = fromValue(t.trim());
            if (row != null) out.add(row);
        }
        return out;
    }

    public static Set<HiddenRow> allRows() {
        return EnumSet.allOf(HiddenRow.class);
    }
}
