package com.zenledor.android.core.network.domains;

import java.util.List;

/**
 * Reads the signed domain envelope out of the bootstrap domain's DNS TXT answer. A long record
 * arrives as several character strings; they are joined in order. The result is the envelope's
 * JSON text, which DomainBootstrapFetcher verifies like a mirror's body; nothing is decrypted here.
 */
public final class DomainRecordDecoder {

    private DomainRecordDecoder() {
    }

    /** The first answer that holds a JSON object, or null when there is none. */
    public static String decode(List records) {
        if (records == null) return null;
        for (Object record : records) {
            String text = record == null ? "" : record.toString().trim();
            if (text.startsWith("{") && text.endsWith("}")) return text;
        }
        StringBuilder joined = new StringBuilder();
        for (Object record : records) {
            if (record != null) joined.append(record.toString().trim());
        }
        String text = joined.toString();
        return text.startsWith("{") && text.endsWith("}") ? text : null;
    }
}
