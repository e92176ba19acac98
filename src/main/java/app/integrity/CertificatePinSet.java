/*
 * Builds a duplicate-free, read-only list of SPKI SHA-256 pins and turns it into an OkHttp
 * CertificatePinner. createWithPins puts the built-in pins first and then adds valid server pins.
 * withPinsOrFallback uses only the server list, or returns the given fallback when that list is
 * null. Both factories pass entries through filterPins, which rewrites every accepted pin to the
 * sha256/ form. buildCertificatePinner then applies the whole list to each eligible host.
 */
package app.integrity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import okhttp3.CertificatePinner;

/**
 * Insieme di pin SPKI SHA-256 usati per costruire il CertificatePinner di OkHttp.
 */
public final class CertificatePinSet {

    // pin predefiniti
    static final List DEFAULT_PINS = java.util.Collections.unmodifiableList(Arrays.asList(
            "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
            "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=",
            "sha256/sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=",
            "sha256/hxqRlPTu1bMS/0DITB1SSu0vd4u/8l8TjPgfaAp63Gc=",
            "sha256/mEflZT5enoR1FuXLgYYGqnVEoZvmf9c2bVBpiOjYQ0c="
    ));

    private final List pins;

    private CertificatePinSet(List pins) {
        // The list is wrapped without copying. Each factory passes a freshly built list, so no
        // other code holds a mutable reference to it.
        this.pins = Collections.unmodifiableList(pins);
    }

    /** @param serverPins pin SPKI SHA-256, con o senza prefisso sha256/; si aggiungono ai pin predefiniti. */
    public static CertificatePinSet createWithPins(List serverPins) {
        // LinkedHashSet keeps the default pins first, in their order, and drops any server pin
        // already among them.
        Set<String> merged = new LinkedHashSet<>(DEFAULT_PINS);
        merged.addAll(filterPins(serverPins));
        return new CertificatePinSet(new ArrayList<>(merged));
    }

    /** Con lista null restituisce il fallback; altrimenti usa solo i pin validi della lista. */
    public static CertificatePinSet withPinsOrFallback(List serverPins, CertificatePinSet fallback) {
        if (serverPins == null) return fallback;
        // A non-null list with no valid entries yields an empty set. buildCertificatePinner turns
        // that into CertificatePinner.DEFAULT, so pinning is off rather than defaulted.
        return new CertificatePinSet(filterPins(serverPins));
    }

    private static List filterPins(Collection serverPins) {
        List accepted = new ArrayList<>();
        for (String entry : (Collection<String>) serverPins) {
            if (entry == null) continue;
            String trimmed = entry.trim();
            String base64 = trimmed.startsWith("sha256/") ? trimmed.substring("sha256/".length()) : trimmed;
            // Accepts exactly 43 base64 characters plus one '=', the length of a base64 32-byte
            // digest. A bare value and the same value with the sha256/ prefix or surrounding
            // spaces both become one pin, so the duplicate check catches them too.
            if (base64.matches("[A-Za-z0-9+/]{43}=")) {
                String pin = "sha256/" + base64;
                // scarta i duplicati
                if (!accepted.contains(pin)) accepted.add(pin);
            }
        }
        return accepted;
    }

    /** Vero se non c'è alcun pin: in quel caso non si applica alcun pinning. */
    public boolean isEmpty() {
        return pins.isEmpty();
    }

    /**
     * Costruisce un CertificatePinner con tutti i pin per ogni host idoneo.
     * Restituisce CertificatePinner.DEFAULT se il set è vuoto o se nessun host è idoneo
     * (host vuoti, con ":" o indirizzi IPv4 numerici).
     */
    public CertificatePinner buildCertificatePinner(Collection hosts) {
        if (isEmpty()) return CertificatePinner.DEFAULT;
        CertificatePinner.Builder builder = new CertificatePinner.Builder();
        boolean pinned = false;
        for (String host : (Collection<String>) hosts) {
            // Skips null, empty, any host containing ':' and any host made only of digits and
            // dots.
            if (host == null || host.isEmpty() || host.contains(":") || host.matches("[0-9.]+")) {
                continue;
            }
            builder.add(host, (String[]) pins.toArray(new String[0]));
            pinned = true;
        }
        // If every host was skipped, DEFAULT is returned instead of a pinner built with no
        // entries.
        return pinned ? builder.build() : CertificatePinner.DEFAULT;
    }
}
