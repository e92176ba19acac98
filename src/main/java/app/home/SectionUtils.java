package app.home;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers that apply the user's home state to the section list.
 */
abstract class SectionUtils {

    /**
     * Return the sections with the genre type, the pending genre tab and the top10 tab
     * applied; continue-watching gets at most 15 items and is dropped when there are none.
     *
     * <p>The input list is not changed; when nothing applies it is returned as it is.
     */
    static List filter(
        List sections,
        String selectedType,
        List genres,
        List rawVideos,
        String focusedItemId,
        String top10Tab
    ) {
        // "movie" is the unfiltered default. Genres are replaced only for another type, and only
        // when a genre list is given.
        boolean needFilter = !"movie".equals(selectedType) && genres != null;
        // Nothing to apply and no continue-watching section: keep the input list.
        if (!needFilter && focusedItemId == null
            && "movie".equals(top10Tab)
            && !hasType(sections, HomeSection.SectionType.CONTINUE_WATCHING)) {
            // Returns the same list instance, not a copy.
            return sections;
        }
        List out = new ArrayList<>(sections.size());
        // Unchecked cast. Every element must be a HomeSection.
        for (HomeSection s : (List<HomeSection>) sections) {
            if (s.type == HomeSection.SectionType.GENRES) {
                // The genre filter is applied first, then the focused item is set on the result.
                if (needFilter) s = s.withGenres(genres, selectedType);
                if (focusedItemId != null) s = s.withFocusedItem(focusedItemId);
            } else if (s.type == HomeSection.SectionType.CONTINUE_WATCHING) {
                // Continue-watching is dropped entirely when there are no raw videos.
                if (rawVideos == null || rawVideos.isEmpty()) continue;
                // Example: 20 videos keep the first 15. The sublist is a view of rawVideos.
                s = s.withRawVideos(rawVideos.subList(0, Math.min(15, rawVideos.size())));
            } else if (s.type == HomeSection.SectionType.TOP10) {
                // Always applied, including when top10Tab is "movie".
                s = s.withSelectedTab(top10Tab);
            }
            out.add(s);
        }
        return out;
    }

    private static boolean hasType(List sections, HomeSection.SectionType t) {
        for (HomeSection s : (List<HomeSection>) sections) if (s.type == t) return true;
        return false;
    }
}
