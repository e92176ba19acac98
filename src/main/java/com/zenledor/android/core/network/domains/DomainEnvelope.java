package com.zenledor.android.core.network.domains;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A decoded domain envelope. The first {@code poolSize} domains form the active pool;
 * the client bounds its pick to that pool.
 */
public final class DomainEnvelope {
    public final long issuedAt;
    public final long expiresAt;
    public final List<String> domains;
    @Nullable public final List<String> pins;
    public final int poolSize;

    public DomainEnvelope(long issuedAt, long expiresAt,
                          @NonNull List<String> domains,
                          @Nullable List<String> pins, int poolSize) {
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.domains = Collections.unmodifiableList(new ArrayList<>(domains));
        this.pins = pins == null ? null : Collections.unmodifiableList(new ArrayList<>(pins));
        // A pool size that is zero or less, or larger than the list, means the whole list.
        // Example: 5 domains with pool 3 gives the first 3; pool 0 or 9 gives all 5. An empty list
        // gives an empty pool.
        this.poolSize = poolSize <= 0 || poolSize > this.domains.size()
                ? this.domains.size() : poolSize;
    }

    /** Returns the active pool: the first {@code poolSize} domains. */
    public List<String> getActiveDomains() {
        // A read-only view of the first poolSize entries of the unmodifiable list.
        return domains.subList(0, poolSize);
    }

    /**
     * Parses a decrypted payload into an envelope, or {@code null} if malformed. Called from
     * {@link SignedEnvelopeDecoder#decode} after signature verification.
     */
    @Nullable
    static DomainEnvelope parse(@NonNull String payload) {
        try {
            JsonObject json = JsonParser.parseString(payload).getAsJsonObject();
            // The three required keys must exist. "pins" and "pool" are optional.
            if (!json.has("issued_at") || !json.has("expires_at") || !json.has("domains")) {
                return null;
            }
            List<String> domains = new ArrayList<>();
            for (JsonElement domainRaw : json.getAsJsonArray("domains")) {
                // Entries that normalize to null are dropped. A non-string entry throws and
                // rejects the whole envelope.
                String d = DomainUtils.normalize(domainRaw.getAsString());
                if (d != null) {
                    domains.add(d);
                }
            }

            List<String> pins = null;
            JsonElement pinsElem = json.get("pins");
            // A "pins" value that is not an array is ignored, leaving pins null.
            if (pinsElem != null && pinsElem.isJsonArray()) {
                pins = new ArrayList<>();
                for (JsonElement pinRaw : (JsonArray) pinsElem) {
                    pins.add(pinRaw.getAsString());
                }
            }

            // Accept pool only as a whole number in 1..domains.size(); otherwise the whole
            // list is the pool.
            int pool = domains.size();
            JsonElement poolElem = json.get("pool");
            if (poolElem != null && poolElem.isJsonPrimitive() && poolElem.getAsJsonPrimitive().isNumber()) {
                final double poolValue = poolElem.getAsDouble();
                // A fractional or out-of-range pool falls back to the whole list. Example: with 4
                // domains, 2.0 is accepted, while 2.5, 0 and 5 are not.
                if (poolValue == Math.rint(poolValue) && poolValue > 0
                        && poolValue <= domains.size()) {
                    pool = (int) poolValue;
                }
            }

            return new DomainEnvelope(
                    json.get("issued_at").getAsLong(),
                    json.get("expires_at").getAsLong(),
                    domains,
                    pins,
                    pool
            );
        } catch (RuntimeException ignored) {
            // Any JSON shape error, such as a non-object root or a non-numeric issued_at, yields
            // null instead of an exception.
            return null;
        }
    }
}
