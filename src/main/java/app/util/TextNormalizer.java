/*
 * Maps each character in one pass, then lowercases, trims and collapses whitespace, in that order.
 */
package app.util;

import java.util.Locale;

/**
 * Search key for matching typed text against titles and saved queries: Arabic letter forms and
 * Persian or Arabic digits become their Persian/ASCII forms, case and runs of whitespace (and the
 * zero-width non-joiner) are folded, so "  Star\u200CWars " and "star wars" give the same key.
 */
public final class TextNormalizer {

    private TextNormalizer() {
    }

    /** null gives "". */
    public static String normalize(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u064A' || c == '\u0649') c = '\u06CC';       // Arabic yeh -> Persian yeh
            else if (c == '\u0643') c = '\u06A9';                   // Arabic kaf -> Persian keheh
            else if (c == '\u0629') c = '\u0647';                   // teh marbuta -> heh
            else if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + (c - '\u06F0'));
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + (c - '\u0660'));
            else if (c == '\u200C') c = ' ';
            sb.append(c);
        }
        // The non-joiner is already a space here, so at the ends it is trimmed and between words
        // it joins the collapse; Locale.ROOT keeps lowercasing the same on every device locale.
        return sb.toString().toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
    }
}
