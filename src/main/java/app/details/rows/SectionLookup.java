/*
 * Finds a section in a list by its type and turns a raw string back into a section type.
 */
package app.details.rows;

import java.util.List;

public abstract class SectionLookup {
    /**
     * Returns the first index whose type matches, skipping null entries; returns -1 for a null
     * type or when nothing matches.
     */
    public static int indexOfSection(List sections, SectionItem.SectionType type) {
        if (type == null) return -1;
        for (int i = 0; i < sections.size(); i++) {
            SectionItem s = (SectionItem) sections.get(i);
            if (s == null || s.type != type) continue;
            return i;
        }
        return -1;
    }

    public static SectionItem.SectionType parseSectionType(String raw) {
        if (raw == null) return null;
        try {
            // The name must match a constant exactly, case included; unknown names give null
            // instead of throwing.
            return SectionItem.SectionType.valueOf(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
