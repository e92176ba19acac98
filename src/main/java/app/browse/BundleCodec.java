/*
 * Stores a BrowseQuery or a string map in a Bundle as two parallel string arrays under prefix +
 * ".k" and prefix + ".v", and reads them back. Both public writers reduce their input to a list of
 * two-element key/value arrays and pass it to writePairs, and both readers rebuild their value
 * from the list readPairs returns. A read only finds the data if it uses the same prefix as the
 * write.
 */
package app.browse;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Marshals a [BrowseQuery] or a string map through a [Bundle]. */
public abstract class BundleCodec {

    /** Writes a [BrowseQuery] as key/value pairs under the given prefix. */
    public static void writeFilter(Bundle out, String prefix, BrowseQuery filter) {
        writePairs(out, prefix, filter.toQueryPairs());
    }

    public static BrowseQuery readFilter(Bundle saved, String prefix) {
        // A missing key array means nothing was saved under this prefix, so the default filter is
        // returned rather than a filter built from no pairs.
        if (saved == null || !saved.containsKey(prefix + ".k")) {
            return BrowseQuery.defaultFilter();
        }
        return BrowseQuery.fromPairs(readPairs(saved, prefix));
    }

    /**
     * Keys and values must be Strings or the casts throw ClassCastException; an empty map still
     * writes two empty arrays.
     */
    public static void writeMap(Bundle out, String prefix, Map values) {
        List pairs = new ArrayList(values.size());
        for (Object entry : values.entrySet()) {
            Map.Entry typed = (Map.Entry) entry;
            String[] pair = {(String) typed.getKey(), (String) typed.getValue()};
            pairs.add(pair);
        }
        writePairs(out, prefix, pairs);
    }

    public static Map readMap(Bundle saved, String prefix) {
        Map out = new HashMap();
        if (saved == null) {
            return out;
        }
        List pairs = readPairs(saved, prefix);
        for (int i = 0; i < pairs.size(); i = i + 1) {
            String[] pair = (String[]) pairs.get(i);
            // If the saved keys repeat, the later value overwrites the earlier one.
            out.put(pair[0], pair[1]);
        }
        return out;
    }

    private static void writePairs(Bundle out, String prefix, List pairs) {
        String[] keys = new String[pairs.size()];
        String[] values = new String[pairs.size()];
        for (int i = 0; i < pairs.size(); i = i + 1) {
            String[] pair = (String[]) pairs.get(i);
            keys[i] = pair[0];
            values[i] = pair[1];
        }
        out.putStringArray(prefix + ".k", keys);
        out.putStringArray(prefix + ".v", values);
    }

    private static List readPairs(Bundle saved, String prefix) {
        String[] keys = saved.getStringArray(prefix + ".k");
        String[] values = saved.getStringArray(prefix + ".v");
        List pairs = new ArrayList();
        // Either array missing gives an empty list, which readMap turns into an empty map.
        if (keys == null || values == null) {
            return pairs;
        }
        // Arrays of unequal length are cut to the shorter one; for example, 3 keys and 2 values
        // give 2 pairs.
        int count = Math.min(keys.length, values.length);
        for (int i = 0; i < count; i = i + 1) {
            pairs.add(new String[]{keys[i], values[i]});
        }
        return pairs;
    }
}
