/*
 * Derives display initials and one of six color slots from a name; a null or blank name gives "?"
 * with color 0.
 */
package app.ui2;

import java.util.Locale;

public final class Initials {

    public final String initials;
    public final int colorIndex;

    private Initials(String initials, int colorIndex) {
        this.initials = initials;
        this.colorIndex = colorIndex;
    }

    public static Initials fromName(String name) {
        String cleaned = name == null ? "" : name.trim().replaceAll("\\s+", " ");
        if (cleaned.isEmpty()) return new Initials("?", 0);

        String[] parts = cleaned.split(" ");
        StringBuilder sb = new StringBuilder();
        // Takes the first code point of the first and last words, so "ada mary lovelace" yields
        // "AL", and whole code points keep surrogate pairs intact.
        sb.appendCodePoint(parts[0].codePointAt(0));
        if (parts.length > 1) {
            sb.appendCodePoint(parts[parts.length - 1].codePointAt(0));
        }

        int hash = cleaned.toLowerCase(Locale.ROOT).hashCode();
        // Masking the sign bit keeps the index between 0 and 5 for any hash, and hashing the
        // lowercased name gives the same color regardless of case.
        int colorIndex = (hash & Integer.MAX_VALUE) % 6;
        return new Initials(sb.toString().toUpperCase(Locale.ROOT), colorIndex);
    }

    public String getInitials() {
        return initials.substring(0, initials.offsetByCodePoints(0, 1));
    }
}
