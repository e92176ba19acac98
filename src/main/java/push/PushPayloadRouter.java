/*
 * Routes special push payloads: download payloads are recognized by message id "dl", and
 * subscription payloads update the EnvelopeHolder and fire a change callback. Both route methods
 * return true only when they ran the callback, and every rejected or failing input gives false.
 */
package push;

import com.zenledor.android.core.network.domains.DomainEnvelope;
import com.zenledor.android.core.network.domains.EnvelopeHolder;
import com.zenledor.android.core.network.domains.Fz1Codec;

import java.util.Map;

public abstract class PushPayloadRouter {
    /**
     * Runs the callback when the push was sent after the current envelope was issued, or when no
     * envelope is held; a null time or any runtime exception gives false.
     */
    public static boolean routeIfNotExpired(
            final Long sentMs,
            final EnvelopeHolder holder,
            final Runnable subscriptionChanged) {
        if (sentMs == null) return false;
        try {
            final DomainEnvelope current = holder.getEnvelope();
            // Equal times do not count as newer, so a push sent at the same instant as the
            // envelope is ignored.
            if (current == null || sentMs > current.issuedAt) {
                subscriptionChanged.run();
                return true;
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isDownloadPayload(final Map data) {
        return data != null && "dl".equals(data.get("m"));
    }

    public static boolean routeIfPermitted(
            final Map data,
            final EnvelopeHolder holder,
            final Runnable subscriptionChanged) {
        if (data == null) return false;
        // The "p" and "s" values go into Fz1Codec.build, and both must be non-empty strings.
        final String ts = (String) data.get("p");
        final String token = (String) data.get("s");
        if (ts == null || ts.isEmpty() || token == null || token.isEmpty()) {
            return false;
        }
        // The callback fires only when the holder accepts the new envelope.
        if (!holder.updateEnvelope(Fz1Codec.build(ts, token))) {
            return false;
        }
        subscriptionChanged.run();
        return true;
    }
}
