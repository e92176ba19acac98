package com.zenledor.android.feature.gate;

/**
 * Gate link checks.
 */
abstract class LinkUtils {

    /** Returns the trimmed link if it has a scheme-like colon, or an empty string if the input is unusable. */
    static String sanitize(String url) {
        return validUrlOrEmpty(url);
    }

    /** Primary where usable, otherwise fallback — never surfaces an unusable link. */
    static String sanitizeOrFallback(String primary, String fallback) {
        String first = validUrlOrEmpty(primary);
        return first.isEmpty() ? validUrlOrEmpty(fallback) : first;
    }

    private static String validUrlOrEmpty(String url) {
        if (url == null) {
            return "";
        }
        String trimmed = url.trim();
        // Require a colon that is neither the first nor the last character (catches "www.example.com"-style links);
        // the scheme itself is not checked.
        int colon = trimmed.indexOf(':');
        if (colon <= 0 || colon >= trimmed.length() - 1) {
            return "";
        }
        return trimmed;
    }
}
