/*
 * Pulls the pair code out of a scanned or shared link. The host check is shared with
 * ShareUrlParser.serverUri; then the path must end in /tv/pair and the code parameter must hold
 * six digits after sanitizing.
 */
package share;

import android.net.Uri;

import pairing.PairCodeRules;

/**
 * Reads the pair code from a TV pairing link of the server, {@code https://{host}/.../tv/pair?code=123456}.
 */
public final class PairLinkParser {

    private PairLinkParser() {
    }

    /**
     * The code in ASCII digits, or null when url is not a pairing link on serverHost or carries
     * no valid code.
     */
    public static String extractCode(String url, String serverHost) {
        Uri uri = ShareUrlParser.serverUri(url, serverHost);
        if (uri == null) return null;
        String path = uri.getPath();
        if (path == null || !(path.endsWith("/tv/pair") || path.endsWith("/tv/pair/"))) return null;
        String code = uri.getQueryParameter("code");
        return PairCodeRules.isValid(code) ? PairCodeRules.normalize(code) : null;
    }
}
