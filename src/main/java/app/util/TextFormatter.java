/*
 * Every formatter ends in localizeDigits, which maps each ASCII digit to the Persian digit at the
 * same offset from U+06F0. Number methods first render the value with Locale.US, so the input is
 * always ASCII. The grouped ones add commas through %,d and then swap them for the Arabic
 * thousands separator. The many variants differ only in name and give the same output for the same
 * input.
 */
package app.util;

import java.util.Locale;

/**
 * Shows numbers and texts with Persian digits: plain numbers, grouped counts and prices,
 * zero-padded clock parts, and texts whose ASCII digits are replaced.
 */
public final class TextFormatter {

    private static final char ZERO = '\u06F0';
    private static final char GROUP_SEPARATOR = '\u066C';

    private TextFormatter() {
    }

    /**
     * Replaces the ASCII digits of text with Persian ones; null gives "".
     */
    public static String localizeDigits(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // For example, '7' minus '0' is 7, and U+06F0 plus 7 is U+06F7; other characters,
            // including Persian digits already present, pass through unchanged.
            sb.append(c >= '0' && c <= '9' ? (char) (ZERO + (c - '0')) : c);
        }
        return sb.toString();
    }

    /**
     * A number in Persian digits, grouped by thousands.
     */
    private static String grouped(long value) {
        // 1234567 becomes "1,234,567", then Persian digits, then each comma becomes U+066C; a
        // negative value keeps its ASCII minus sign.
        return localizeDigits(String.format(Locale.US, "%,d", value)).replace(',', GROUP_SEPARATOR);
    }

    public static String formatNumber(long value) {
        return localizeDigits(Long.toString(value));
    }

    public static String formatNumber(Integer value) {
        // A null Integer gives an empty string instead of failing on unboxing.
        return value == null ? "" : formatNumber(value.longValue());
    }

    public static String format(long value) {
        return formatNumber(value);
    }

    public static String format(String text) {
        return localizeDigits(text);
    }

    public static String formatCount(long value) {
        return grouped(value);
    }

    public static String formatCount(Integer value) {
        // grouped takes a long, so the Integer is unboxed and widened only after the null check.
        return value == null ? "" : grouped(value);
    }

    public static String countText(int value) {
        return grouped(value);
    }

    public static String formatPrice(long value) {
        return grouped(value);
    }

    public static String formatAmount(long value) {
        return grouped(value);
    }

    public static String formatDays(int days) {
        return formatNumber(days);
    }

    public static String formatRating(int rating) {
        return formatNumber(rating);
    }

    public static String formatPercent(int percent) {
        return formatNumber(percent);
    }

    public static String versionLabel(int value) {
        return formatNumber(value);
    }

    /**
     * Two digits at least, as in clock parts ("۰۵").
     */
    public static String pad(int value) {
        // Values of two or more digits keep their length; -5 gives "-5", because the sign takes
        // one of the two places.
        return localizeDigits(String.format(Locale.US, "%02d", value));
    }

    public static String formatText(String text) {
        return localizeDigits(text);
    }

    public static String formatTitle(String text) {
        return localizeDigits(text);
    }

    public static String formatLabel(String text) {
        return localizeDigits(text);
    }

    public static String formatDate(String text) {
        return localizeDigits(text);
    }

    public static String formatYear(String text) {
        return localizeDigits(text);
    }

    public static String formatVersion(String text) {
        return localizeDigits(text);
    }

    public static String formatRate(String text) {
        return localizeDigits(text);
    }

    public static String formatDigits(String text) {
        return localizeDigits(text);
    }

    public static String normalize(String text) {
        return localizeDigits(text);
    }

    public static String toLocalDigits(String text) {
        return localizeDigits(text);
    }

    public static String localizeNumber(String text) {
        return localizeDigits(text);
    }

    /**
     * Keeps a left-to-right run (a phone number, a code) in order inside right-to-left text.
     */
    public static String wrapLtr(String text) {
        // U+2066 is the left-to-right isolate and U+2069 pops it; a null text still yields the two
        // marks around nothing.
        return "\u2066" + (text == null ? "" : text) + "\u2069";
    }
}
