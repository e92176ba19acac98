package share;

import android.net.Uri;

import java.util.Locale;

import app.tv.handoff.HandoffPurpose;

/**
 * Reads a handoff link of the server, {@code https://{host}/.../handoff?purpose=renew&m=...}: the
 * TV shows it as a QR code so the phone continues the task.
 */
public final class ShareUrlParser {

    /** The purpose of a handoff link and its extra data (the m parameter, null when absent). */
    public static final class ShareTarget {
        public final HandoffPurpose kind;
        private final String payload;

        ShareTarget(HandoffPurpose kind, String payload) {
            this.kind = kind;
            this.payload = payload;
        }

        public String getPayload() {
            return payload;
        }
    }

    private ShareUrlParser() {
    }

    /** Null when url is not a handoff link on serverHost or names an unknown purpose. */
    public static ShareTarget parse(String url, String serverHost) {
        Uri uri = serverUri(url, serverHost);
        if (uri == null) return null;
        String path = uri.getPath();
        // Any path prefix before /handoff is accepted, with or without a trailing slash.
        if (path == null || !(path.endsWith("/handoff") || path.endsWith("/handoff/"))) return null;
        HandoffPurpose purpose = HandoffPurpose.fromValue(uri.getQueryParameter("purpose"));
        if (purpose == null) return null;
        String m = uri.getQueryParameter("m");
        // An empty m is treated like a missing one, so getPayload returns null in both cases.
        return new ShareTarget(purpose, m == null || m.isEmpty() ? null : m);
    }

    /**
     * The parsed http(s) url when its host is serverHost (a host name, or a url whose host counts)
     * or its www. form; else null.
     */
    static Uri serverUri(String url, String serverHost) {
        if (url == null || serverHost == null) return null;
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) return null;
        // serverHost may be a full url, whose host part is used, or a bare host name, used after
        // trimming.
        String server = serverHost.contains("://") ? Uri.parse(serverHost.trim()).getHost() : serverHost.trim();
        if (server == null || server.isEmpty()) return null;
        host = host.toLowerCase(Locale.ROOT);
        server = server.toLowerCase(Locale.ROOT);
        return host.equals(server) || host.equals("www." + server) ? uri : null;
    }
}
