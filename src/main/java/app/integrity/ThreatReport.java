package app.integrity;

/**
 * Esito della verifica di integrità del dispositivo: bit dei segnali rilevati, flag sospetto e hash della firma.
 */
public final class ThreatReport {

    public static final ThreatReport CLEAN = new ThreatReport(0, false, null);
    // solo errore di sonda, senza segnali sospetti
    public static final ThreatReport INCONCLUSIVE = new ThreatReport(ThreatReport.FLAG_PROBE_ERROR, false, null);

    // la verifica è stata interrotta prima di concludersi
    public static final ThreatReport INTERRUPTED = new ThreatReport(ThreatReport.FLAG_PROBE_ERROR, false, null);
    // la verifica ha lanciato un'eccezione: trattata come sospetta
    public static final ThreatReport FAILED = new ThreatReport(ThreatReport.FLAG_PROBE_ERROR, true, null);

    static final int FLAG_ROOTED = 1;
    static final int FLAG_EMULATOR = 1 << 1;
    static final int FLAG_HOOKED = 1 << 2;
    static final int FLAG_DEBUGGABLE = 1 << 3;
    static final int FLAG_DEBUG_ALLOWED = 1 << 4;
    static final int FLAG_PROBE_ERROR = 1 << 5;

    private final int flags;
    private final boolean suspicious;
    private final String signatureHash;

    ThreatReport(int flags, boolean suspicious, String signatureHash) {
        this.flags = flags;
        this.suspicious = suspicious;
        this.signatureHash = signatureHash;
    }

    /**
     * Vero se il controllo è attivo e la firma non corrisponde, l'app è debuggable o è stato rilevato un hook.
     */
    public boolean isSuspicious() {
        return suspicious;
    }

    /**
     * Hash della firma normalizzato; null se non disponibile.
     */
    public String getSignatureHash() {
        return signatureHash;
    }

    /** Vero se il controllo chiude l'app nel gate (stesso significato di isSuspicious). */
    public boolean hasFailure() {
        return suspicious;
    }

    /** Vero solo senza sospetti e senza errori di sonda. */
    public boolean isTrusted() {
        return !suspicious && !hasProbeError();
    }

    /** Bit dei segnali, più 0x100 se sospetto; inviato al server con ogni richiesta firmata. */
    public int getStatusCode() {
        return flags | (suspicious ? 0x100 : 0);
    }

    public boolean isDebuggable() {
        return (flags & FLAG_DEBUGGABLE) != 0;
    }

    public boolean isEmulator() {
        return (flags & FLAG_EMULATOR) != 0;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isHooked() {
        return (flags & FLAG_HOOKED) != 0;
    }

    public boolean allowsDebug() {
        return (flags & FLAG_DEBUG_ALLOWED) != 0;
    }

    public boolean hasProbeError() {
        return (flags & FLAG_PROBE_ERROR) != 0;
    }

    public boolean isRooted() {
        return (flags & FLAG_ROOTED) != 0;
    }
}
