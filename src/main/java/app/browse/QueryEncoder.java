/*
 * Builds URL query strings from key-value pairs. pairsOf turns a flat list of arguments into
 * pairs, encode joins the pairs as key=value separated by '&' and percent-encodes both sides as
 * UTF-8, and withQuery appends the result to an endpoint after '?'.
 */
package app.browse;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public abstract class QueryEncoder {

    @NonNull
    public static List<String[]> pairsOf(@NonNull String... kv) {
        List<String[]> pairs = new ArrayList<>();
        // An odd number of arguments drops the final key, so ("a", "1", "b") yields only [a, 1].
        for (int i = 0; i + 1 < kv.length; i += 2) {
            pairs.add(new String[]{kv[i], kv[i + 1]});
        }
        return pairs;
    }

    @NonNull
    public static String withQuery(@NonNull String endpoint, @NonNull List<String[]> kv) {
        String q = encode(kv);
        // An empty list leaves the endpoint with no '?'.
        return q.isEmpty() ? endpoint : endpoint + "?" + q;
    }

    @NonNull
    public static String encode(@NonNull List<String[]> query) {
        StringBuilder builder = new StringBuilder();
        for (String[] pair : query) {
            if (builder.length() > 0) builder.append('&');
            builder.append(encodeValue(pair[0])).append('=').append(encodeValue(pair[1]));
        }
        return builder.toString();
    }

    @NonNull
    private static String encodeValue(@NonNull String value) {
        try {
            // URLEncoder uses form encoding, which turns a space into '+'; replacing it gives %20.
            // A literal plus sign is already encoded as %2B, so it is unaffected.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
