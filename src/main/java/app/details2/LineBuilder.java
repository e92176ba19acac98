/*
 * Collects formatted label/value lines in insertion order and joins them with newlines. addLine
 * passes the label and the trimmed value to the caller's format, drops values that look like
 * placeholders, and returns this for chaining. build can be called repeatedly and reflects every
 * line added so far.
 */
package app.details2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a newline joined block of "key: value" lines, skipping empty values.
 */
public final class LineBuilder {

    @NonNull
    private final String lineFormat;
    @NonNull
    private final List lines = new ArrayList<>();

    public LineBuilder(@NonNull String lineFormat) {
        this.lineFormat = lineFormat;
    }

    /** Treats null, blank, {@code "0"}, {@code "0.0"} and {@code "N/A"} as empty. */
    static boolean isEmptyValue(@Nullable String value) {
        if (value == null) {
            return true;
        }
        String v = value.trim();
        return v.isEmpty()
                || v.equals("0") || v.equals("0.0")
                || v.equalsIgnoreCase("N/A");
    }

    @NonNull
    public LineBuilder addLine(@NonNull String label, @Nullable String value) {
        if (!isEmptyValue(value)) {
            lines.add(String.format(lineFormat, label, value.trim()));
        }
        return this;
    }

    @NonNull
    public String build() {
        StringBuilder sb = new StringBuilder();
        for (String line : (List<String>) lines) {
            // The separator goes only between lines, so there is no trailing newline and an empty
            // builder yields an empty string.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        return sb.toString();
    }
}
