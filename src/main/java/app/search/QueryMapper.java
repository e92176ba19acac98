/*
 * Converts watch-progress entries into poster cards in list order, copying id and type and
 * replacing missing text with empty strings.
 */
package app.search;

import java.util.ArrayList;
import java.util.List;

import app.browse.PosterItem;
import app.watch.EpisodeProgress;

/** Turns the stored watch list into the poster cards of the search screen's recent row. */
public final class QueryMapper {

    private QueryMapper() {
    }

    /** A null list gives no cards; a null title or image becomes "". */
    public static List<PosterItem> map(List<EpisodeProgress> entries) {
        List<PosterItem> cards = new ArrayList<>();
        if (entries == null) return cards;
        for (EpisodeProgress entry : entries) {
            // The last four arguments are always empty strings and false, so recent cards never
            // carry those fields. A null entry in the list would throw here.
            cards.add(new PosterItem(entry.id, entry.type,
                    entry.title == null ? "" : entry.title,
                    entry.imageUrl == null ? "" : entry.imageUrl,
                    "", "", false, false));
        }
        return cards;
    }
}
