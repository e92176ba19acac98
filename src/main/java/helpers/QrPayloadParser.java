/*
 * Extracts a TV pair code from a scanned QR payload and checks its length against the expected
 * one, passing both the payload and the expected length through PairCodeRules.sanitize.
 */
package helpers;

import android.net.Uri;

import pairing.PairCodeRules;

/**
 * Reads the pair code out of a scanned TV QR code: either a link carrying it as its "code" query
 * parameter, or the bare code.
 */
public final class QrPayloadParser {

    private QrPayloadParser() {
    }

    /**
     * The code in ASCII digits, or null when the payload holds none of the expected length.
     * expectedLength is the length as text; when it can't be read, the pair code's own length
     * applies.
     */
    public static String parsePairCode(String text, String expectedLength) {
        if (text == null) return null;
        String payload = text.trim();
        // Any text containing "://" is treated as a link; a link without a code parameter gives
        // null instead of falling back to the whole text.
        if (payload.contains("://")) {
            String code = Uri.parse(payload).getQueryParameter("code");
            if (code == null) return null;
            payload = code;
        }
        int length;
        try {
            length = Integer.parseInt(PairCodeRules.sanitize(expectedLength));
        } catch (NumberFormatException e) {
            length = PairCodeRules.LENGTH;
        }
        String code = PairCodeRules.sanitize(payload);
        return code.length() == length ? code : null;
    }
}
