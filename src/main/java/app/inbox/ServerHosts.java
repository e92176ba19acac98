/*
 * Constants only. Each list is an immutable empty list from Collections.emptyList, so adding to
 * one at runtime throws UnsupportedOperationException.
 */
package app.inbox;

import java.util.Collections;
import java.util.List;

/**
 * Built-in server hosts, mirrors, pins and envelope keys. This build ships none of them: the API
 * host is the SERVER_URL setting (AppSettings.getServerUrl), which a run points at its own server,
 * and a signed domain envelope can be verified only once keys are configured.
 */
public final class ServerHosts {

    /** Public key of the domain envelope signer (base64); empty, so no envelope is accepted. */
    public static final String ENVELOPE_KEY = "";

    /** Envelope decryption key (base64); empty. */
    public static final String ENVELOPE_KEY_IDS = "";

    /** Fallback API hosts tried after the stored and envelope hosts; none. */
    public static final List<String> API_HOSTS = Collections.emptyList();

    /** Domain whose DNS TXT record names the bootstrap mirror; empty, so no TXT lookup runs. */
    public static final String BOOTSTRAP_DOMAIN = "";

    /** Mirror URLs serving the signed domain envelope; none. */
    public static final List<String> CDN_HOSTS = Collections.emptyList();

    /** Extra certificate pins (SPKI SHA-256) added to the built-in set; none. */
    public static final List<String> CERTIFICATE_PINS = Collections.emptyList();

    /**
     * The private constructor keeps the class from being instantiated, since it only carries
     * static constants.
     */
    private ServerHosts() {
    }
}
