/*
 * Returns the indices of sections whose flag is Boolean.TRUE; a null or false flag hides a
 * section, e.g. flags [true, null, true] give [0, 2].
 */
package home;

import java.util.ArrayList;
import java.util.List;

/** Picks which home sections are shown. */
final class SectionOrder {

    private SectionOrder() {
    }

    /** Indices of the sections that have items, in feed order. types and hasItems run parallel. */
    static List<Integer> visibleIndices(List types, List hasItems) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            if (Boolean.TRUE.equals(hasItems.get(i))) result.add(i);
        }
        return result;
    }
}
