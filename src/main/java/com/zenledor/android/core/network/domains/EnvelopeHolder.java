package com.zenledor.android.core.network.domains;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.settings2.PreferenceStore;

/**
 * Lazy cache for the signed domain envelope: holds the decoded {@link DomainEnvelope} and
 * persisted envelope JSON, and answers staleness questions. Decoding the stored envelope is
 * deferred until first read.
 */
public class EnvelopeHolder {

    private static final long ENVELOPE_TTL_SECONDS = 604_800L; // 7 days
    private static final String KEY_ENVELOPE = "domain_list_envelope";
    private static final String KEY_LIST_ISSUED = "domain_list_issued_at";

    private final PreferenceStore store;
    private final SignedEnvelopeDecoder decoder;

    private boolean loaded;
    @Nullable private DomainEnvelope envelope;

    /**
     * Returns the current signed envelope, decoding (and caching) the stored copy on
     * first use. Returns {@code null} when no valid envelope exists — callers fall back
     * to the static domain list.
     */
    public synchronized @Nullable DomainEnvelope getEnvelope() {
        if (!loaded) {
            // Set before decoding, so a stored envelope that fails to decode is not decoded again
            // on every read. The null result stays cached.
            loaded = true;
            envelope = (decoder == null) ? null : decoder.decode(store.getString(KEY_ENVELOPE));
        }
        return envelope;
    }

    /** Whether the envelope is missing or was issued more than 7 days before {@code nowSeconds}. */
    public boolean isStale(long nowSeconds) {
        DomainEnvelope e = getEnvelope();
        // Strictly greater than the TTL. Example: issued at 1_000_000, stale at 1_604_801 but not
        // at 1_604_800.
        return e == null || nowSeconds - e.issuedAt > ENVELOPE_TTL_SECONDS;
    }

    /**
     * Stores a newly fetched envelope if it passes local signature verification and is
     * strictly newer (by issued_at) than the one already held. Returns whether it was
     * stored. Rejects unsigned, tampered, or rolled-back envelopes.
     */
    public synchronized boolean updateEnvelope(@NonNull String json) {
        DomainEnvelope candidate = (decoder == null) ? null : decoder.decode(json);
        // Loads the persisted envelope first, so the rollback check compares against it even
        // before any earlier read.
        DomainEnvelope current = getEnvelope();
        // An equal issuedAt is rejected, so fetching the same envelope again returns false.
        if (candidate != null && (current == null || candidate.issuedAt > current.issuedAt)) {
            store.putString(KEY_ENVELOPE, json);
            store.putLong(KEY_LIST_ISSUED, candidate.issuedAt);
            envelope = candidate;
            return true;
        }
        return false;
    }

    public EnvelopeHolder(@NonNull PreferenceStore store,
                          @Nullable SignedEnvelopeDecoder decoder) {
        this.store = store;
        this.decoder = decoder;
    }
}
