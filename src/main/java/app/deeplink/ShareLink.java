/*
 * Parses shared links. resolve tries the pair-code parser first and then the share URL parser,
 * giving a "pair_tv" or "go" target for ActionRouter. fromShareUrl reads a movie or series id out
 * of a "/share/movie/" or "/share/series/" path.
 */
package app.deeplink;

import share.PairLinkParser;
import share.ShareUrlParser;

public final class ShareLink {
    public final String type;
    public final String value;

    public static final class ShareLinkTarget {
        public final String id;
        public final String kind;
        public final String url;

        ShareLinkTarget(String kind, String id, String url) {
            this.kind = kind;
            this.id = id;
            this.url = url;
        }
    }

    public ShareLink(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * For "go" the purpose value goes into id and the payload into url, matching how route reads
     * code and url for that action; null comes back when neither parser matches.
     */
    public static ShareLinkTarget resolve(String url, String serverHost) {
        String code = PairLinkParser.extractCode(url, serverHost);
        if (code != null) {
            return new ShareLinkTarget("pair_tv", code, null);
        }
        ShareUrlParser.ShareTarget parsed = ShareUrlParser.parse(url, serverHost);
        if (parsed != null) {
            return new ShareLinkTarget("go", parsed.kind.getValue(), parsed.getPayload());
        }
        return null;
    }

    /**
     * Takes the text after the first match of the marker, strips a trailing ".html", then cuts at
     * the first slash. For example "/share/movie/123.html" gives "123" and "/share/series/45/s1"
     * gives "45".
     */
    private static String extractId(String url, String marker) {
        int idx = url.indexOf(marker);
        String id = url.substring(marker.length() + idx);
        if (id.endsWith(".html")) {
            id = id.substring(0, id.length() - 5);
        }
        int slash = id.indexOf('/');
        return slash >= 0 ? id.substring(0, slash) : id;
    }

    public static ShareLink ofTypedId(String id, String type) {
        // Only "movie" and "tvseries" with a non-empty id give a link; anything else gives null.
        if (id == null || id.isEmpty() || !("movie".equals(type) || "tvseries".equals(type))) {
            return null;
        }
        return new ShareLink(type, id);
    }

    public static ShareLink fromShareUrl(String url) {
        if (url == null) {
            return null;
        }
        if (url.contains("/share/movie/")) {
            return new ShareLink("movie", extractId(url, "/share/movie/"));
        }
        if (url.contains("/share/series/")) {
            // A series share path maps to the "tvseries" type used by details links.
            return new ShareLink("tvseries", extractId(url, "/share/series/"));
        }
        return null;
    }
}
