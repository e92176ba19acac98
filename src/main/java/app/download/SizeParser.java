/*
 * Turns a free-text size label into bytes. It first maps other digit forms and decimal marks to
 * ASCII, then reads the first number and scales it by the unit word that follows. It uses no
 * state.
 */
package app.download;

import java.util.Locale;

/**
 * Pure link-size parser. Extracts a value and unit ("GB", "گیگ", "MB", "مگ", "KB", "کیلو"), accepts
 * Persian/Arabic digits and the Arabic decimal separator or a comma, and returns the size in bytes — or -1
 * when no parseable size is present.
 */
public abstract class SizeParser {

    public static long parseSize(String text) {
        // Example: "1.5 GB" gives the number 1.5 and the unit "gb", so the result is 1.5*1024^3 =
        // 1610612736. A label with no unit counts as bytes.
        if (text == null) return -1L;
        String s = toAsciiDigits(text);
        int start = -1;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                start = i;
                break;
            }
        }
        // With no digit anywhere the result is -1.
        if (start < 0) return -1L;
        int end = start;
        boolean dot = false;
        while (end < s.length()) {
            char ch = s.charAt(end);
            if (ch >= '0' && ch <= '9') {
                end++;
            } else if (ch == '.' && !dot && end + 1 < s.length() && Character.isDigit(s.charAt(end + 1))) {
                dot = true;
                end++;
            } else {
                break;
            }
        }
        double value;
        try {
            // Character.isDigit also accepts non-ASCII digits, which this loop does not consume.
            // The substring can then be empty, and the catch returns -1.
            value = Double.parseDouble(s.substring(start, end));
        } catch (NumberFormatException e) {
            return -1L;
        }
        double multiplier = unitMultiplier(s.substring(end).toLowerCase(Locale.ROOT));
        return (long) Math.floor(value * multiplier);
    }

    private static String toAsciiDigits(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Each character in either ten-character range maps by its offset onto '0' to '9'.
            if (ch >= '\u06f0' && ch <= '\u06f9') {
                ch = (char) ('0' + (ch - '\u06f0'));
            } else if (ch >= '\u0660' && ch <= '\u0669') {
                ch = (char) ('0' + (ch - '\u0660'));
            } else if (ch == '\u066b' || ch == ',') {
                ch = '.';
            }
            out.append(ch);
        }
        return out.toString();
    }

    private static double unitMultiplier(String unit) {
        int s = 0;
        while (s < unit.length() && Character.isWhitespace(unit.charAt(s))) s++;
        int e = s;
        while (e < unit.length() && Character.isLetter(unit.charAt(e))) e++;
        String u = unit.substring(s, e);
        // Only the prefix is matched, so "gb" or "gigabytes" both scale by 1024^3. The non-Latin
        // prefixes are tested next to their Latin forms.
        if (u.startsWith("g") || u.startsWith("\u06af\u06cc\u06af")) return 1024.0 * 1024.0 * 1024.0;
        if (u.startsWith("m") || u.startsWith("\u0645\u06af")) return 1024.0 * 1024.0;
        if (u.startsWith("k") || u.startsWith("\u06a9\u06cc\u0644\u0648")) return 1024.0;
        return 1.0;
    }
}
