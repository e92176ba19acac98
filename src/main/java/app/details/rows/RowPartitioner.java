/*
 * Splits section items into a primary group (hero, title, scores, genres, actions and
 * availability) and a secondary group with everything else. Input order is kept within each group,
 * and null entries are skipped. Both results are returned as unmodifiable lists.
 */
package app.details.rows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public abstract class RowPartitioner {
    private static final Set PRIMARY_TYPES = EnumSet.of(
            SectionItem.SectionType.HERO,
            SectionItem.SectionType.TITLE,
            SectionItem.SectionType.SCORES,
            SectionItem.SectionType.GENRES,
            SectionItem.SectionType.ACTIONS,
            SectionItem.SectionType.AVAILABILITY
    );

    public static Partition partition(List items) {
        List primary = new ArrayList();
        List secondary = new ArrayList();
        for (SectionItem item : (List<SectionItem>) items) {
            if (item == null) continue;
            (PRIMARY_TYPES.contains(item.type) ? primary : secondary).add(item);
        }
        return new Partition(primary, secondary);
    }

    public static final class Partition {
        public final List primary;
        public final List secondary;

        Partition(List primary, List secondary) {
            // The lists are built inside partition and not kept elsewhere, so these read-only
            // wrappers are the only handles to them.
            this.primary = Collections.unmodifiableList(primary);
            this.secondary = Collections.unmodifiableList(secondary);
        }
    }
}
