package com.zenledor.android.feature.tv.login;

import app.util.TextFormatter;

import java.net.URI;

/** Formatting helpers for the pairing screen. */
abstract class PairDisplay {

    /**
     * Display host+path of a pairing URL. Strips a leading {@code www.} and a
     * trailing {@code /tv-pair} segment. Falls back to {@code fallbackHint} when the
     * URL is missing, has no host or can't be parsed.
     */
    static String toDisplayUrl(String qrUrl, String fallbackHint) {
        if (qrUrl == null) {
            return fallbackHint;
        }
        try {
            URI uri = new URI(qrUrl);
            String host = uri.getHost();
            if (host != null && !host.isEmpty()) {
                if (host.startsWith("www.")) {
                    host = host.substring(4);
                }
                String path = uri.getPath() != null ? uri.getPath() : "";
                if (path.endsWith("/tv-pair")) {
                    // Only an exact trailing "/tv-pair" is removed, e.g. path "/x/tv-pair" becomes
                    // "/x" and "/tv-pair/" is kept.
                    path = path.substring(0, path.length() - "/tv-pair".length());
                }
                return host + path;
            }
        } catch (Exception ignored) {
            // fall through to fallbackHint
        }
        return fallbackHint;
    }

    /** Formats the 6-char pair code as two space-separated groups: {@code ABC 123}. */
    static String formatUserCode(String raw) {
        String normalized = TextFormatter.format(raw);
        // Only a 6-character result is grouped; any other length is returned as normalized.
        if (normalized.length() == 6) {
            return normalized.substring(0, 3) + " " + normalized.substring(3);
        }
        return normalized;
    }

    /** Zero-padded {@code m:ss} countdown. */
    static String formatCountdown(int secondsLeft) {
        int safe = Math.max(0, secondsLeft);
        // Example: 125 gives "2:05"; 7 gives "0:07"; negative input gives "0:00".
        int minutes = safe / 60;
        int seconds = safe % 60;
        return TextFormatter.format(minutes + ":" + (seconds < 10 ? "0" : "") + seconds);
    }
}
