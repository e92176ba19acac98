package app.network;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Classifies network failures for anonymous domain-health reporting.
 */
public abstract class NetworkErrorClassifier {

    /**
     * Classifies a {@link IOException} into the server's {@code kind} wire name — or null when
     * the failure is not a connect, DNS or TLS failure.
     */
    public static String classify(IOException e, InetAddress resolved) {
        if (!isNetworkError(e)) return null;
        // Checked before the exception type, so a private resolved address gives dns_hijack
        // whatever the failure.
        if (resolved != null && isPrivateAddress(resolved))
            return "dns_hijack"; // resolved to a non-public address

        if (e instanceof UnknownHostException) return "dns_failure";
        if (e instanceof SSLPeerUnverifiedException) {
            // Matched on the lower-cased message; without that phrase the failure counts as
            // tls_failure.
            if (lowerCaseMessage(e).contains("certificate pinning")) {
                return "pin_mismatch";
            }
            return "tls_failure";
        }
        if (e instanceof SSLHandshakeException) return "tls_failure";
        // Only connect time-outs reach here, since isNetworkError rejects other
        // SocketTimeoutExceptions.
        if (e instanceof SocketTimeoutException) return "timeout";
        // Left for ConnectException and NoRouteToHostException, the remaining accepted types.
        return "refused"; // ConnectException, NoRouteToHostException, …
    }

    /**
     * Returns true for connection, DNS and TLS handshake failures, and for connect timeouts.
     *
     * @param e IOException raised by the HTTP client.
     * @return true if the exception indicates a network-level failure.
     */
    public static boolean isNetworkError(IOException e) {
        // Read time-outs are excluded: a SocketTimeoutException counts only when its message
        // mentions connect.
        return e instanceof ConnectException || e instanceof NoRouteToHostException || e instanceof UnknownHostException || e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException || (e instanceof SocketTimeoutException && lowerCaseMessage(e).contains("connect"));
    }

    /**
     * True for loopback, site-local, link-local and wildcard addresses, and for IPv4 addresses
     * in {@code 10.10.0.0/16}.
     */
    public static boolean isPrivateAddress(InetAddress address) {
        if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()) {
            return true;
        }
        byte[] bytes = address.getAddress();
        // Bytes are masked with 0xFF because Java bytes are signed.
        return address instanceof java.net.Inet4Address && (bytes[0] & 0xFF) == 10 && (bytes[1] & 0xFF) == 10;
    }

    private static String lowerCaseMessage(IOException e) {
        String message = e.getMessage();
        // Locale.ROOT keeps lower-casing the same on every device locale; a null message matches
        // nothing.
        return message == null ? "" : message.toLowerCase(Locale.ROOT);
    }
}
