/*
 * Turns an IntegrityConfig into a ThreatReport. It groups raw signals into flag bits, checks the
 * signing hash against the expected one, and decides whether the result counts as suspicious.
 */
package app.integrity;

import java.util.Locale;

/**
 * Valutazione pura dei segnali raccolti, senza dipendenze Android e senza stato.
 */
public abstract class IntegrityEvaluator {

    public static ThreatReport evaluate(IntegrityConfig config, String expectedHash, boolean debugAllowed) {
        boolean rooted = config.suFiles || config.rootApps || config.testKeys || config.debuggableProp;
        boolean emulator = config.qemuProp || config.goldfish || config.sdkEmulator;
        boolean hooked = config.fridaPort || config.mapsHooks || config.xposed;
        // A group is set when any of its signals is set. For example, goldfish alone plus
        // mapsHooks alone give FLAG_EMULATOR | FLAG_HOOKED = 2 | 4 = 6.
        int flagBits = (rooted ? ThreatReport.FLAG_ROOTED : 0)
                | (emulator ? ThreatReport.FLAG_EMULATOR : 0)
                | (hooked ? ThreatReport.FLAG_HOOKED : 0)
                | (config.debuggable ? ThreatReport.FLAG_DEBUGGABLE : 0)
                | (config.debugAllowed ? ThreatReport.FLAG_DEBUG_ALLOWED : 0)
                | (config.probeFailed ? ThreatReport.FLAG_PROBE_ERROR : 0);

        String signatureHash = normalize(config.signatureHash);
        String expected = normalize(expectedHash);
        // un hash mancante per errore di sonda non conta come discordanza
        boolean mismatch = !expected.isEmpty()
                && !(signatureHash.isEmpty() && config.probeFailed)
                && !expected.equals(signatureHash);

        // When debugAllowed is false, the report is never suspicious, whatever the signals are.
        boolean suspicious = debugAllowed && (mismatch || config.debuggable || hooked);
        // The normalized hash is stored as the report's reason, or null when it is empty.
        return new ThreatReport(flagBits, suspicious, signatureHash.isEmpty() ? null : signatureHash);
    }

    static String normalize(String hash) {
        // For example, " AB:CD " becomes "abcd". Null becomes "", and an empty expected hash turns
        // the mismatch check off.
        return hash != null ? hash.trim().replace(":", "").toLowerCase(Locale.ROOT) : "";
    }
}
