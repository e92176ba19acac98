/*
 * Validates and normalizes the six-digit TV pair code. sanitize keeps only decimal digits,
 * rewritten in ASCII, and the other checks are built on it, so typed, pasted and linked codes are
 * judged the same way.
 */
package pairing;

/**
 * The TV pair code: six digits. Persian and Arabic-Indic digits count as their ASCII digits;
 * every other character is dropped by sanitize.
 */
public final class PairCodeRules {

    public static final int LENGTH = 6;

    private PairCodeRules() {
    }

    /** The digits of text in ASCII, in order; "" for null. */
    public static String sanitize(String text) {
        if (text == null) return "";
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Character.digit accepts any Unicode decimal digit, so a Persian or Arabic-Indic
            // digit yields its value and is rewritten as the ASCII digit. Letters, spaces and
            // dashes yield -1 and are dropped.
            int digit = Character.digit(text.charAt(i), 10);
            if (digit >= 0) digits.append((char) ('0' + digit));
        }
        return digits.toString();
    }

    /** The code in the form it is sent: its ASCII digits. */
    public static String normalize(String code) {
        return sanitize(code);
    }

    public static boolean isValid(String code) {
        // Length is checked after sanitizing, so "12 34-56" is valid and "1234567" is not.
        return code != null && sanitize(code).length() == LENGTH;
    }

    /** True when typing or pasting digits has just completed a whole code. */
    public static boolean matchesInput(String code, String digits) {
        return digits != null && !digits.isEmpty() && isValid(code);
    }

    /** The pairing section opens when asked to, or when a code came with the intent. */
    public static boolean shouldOpenPairing(boolean pairRequested, String pendingCode) {
        return pairRequested || pendingCode != null;
    }
}
