/*
 * Parses a JSON string with Gson and walks it depth-first, collecting the values of any poster_url
 * key into an insertion-ordered set until a limit is reached, then returns them as a list. Empty
 * input, malformed input or a limit of zero or less all yield an empty list rather than an
 * exception.
 */
package app.splash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

/**
 * Pulls distinct {@code poster_url} strings out of a JSON payload
 * for the splash wall.
 */
public abstract class PosterUrlExtractor {

    private static void addIfPosterUrl(JsonElement value, Set out) {
        if (value == null || !value.isJsonPrimitive()) return;
        // getAsString also accepts number and boolean primitives. Only a trimmed value that begins
        // with http is kept, so blank strings are dropped here.
        String url = value.getAsString().trim();
        if (url.startsWith("http")) out.add(url);
    }

    /** Depth-first over the payload, adding each {@code poster_url} until {@code max}. */
    private static void collectUrls(JsonElement node, Set out, int max) {
        if (node == null || out.size() >= max) return;
        if (node.isJsonArray()) {
            for (JsonElement child : (Iterable<JsonElement>) node.getAsJsonArray()) {
                collectUrls(child, out, max);
                if (out.size() >= max) return;
            }
        } else if (node.isJsonObject()) {
            Iterator it = node.getAsJsonObject().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                // A poster_url value is treated as a leaf and is never searched for nested
                // entries.
                if ("poster_url".equals(entry.getKey()))
                    addIfPosterUrl((JsonElement) entry.getValue(), out);
                else
                    collectUrls((JsonElement) entry.getValue(), out, max);
                // Checking after each entry stops the whole recursive walk as soon as max is
                // reached, not just this object.
                if (out.size() >= max) return;
            }
        }
    }

    /** Returns up to {@code max} distinct, non-empty poster URLs; never null. */
    public static List extractPosterUrls(String json, int max) {
        if (json == null || json.isEmpty() || max <= 0) return Collections.emptyList();
        JsonElement root;
        try {
            root = JsonParser.parseString(json);
        } catch (JsonSyntaxException | IllegalStateException e) {
            return Collections.emptyList();
        }
        LinkedHashSet out = new LinkedHashSet();
        collectUrls(root, out, max);
        return new ArrayList(out);
    }
}
