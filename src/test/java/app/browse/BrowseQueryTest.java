/*
 * Checks that BrowseQuery turns its filters into ordered query pairs and back without loss. It
 * also checks QueryEncoder's string form, that the default filter sends nothing, and that list
 * values which are not numbers are dropped.
 */
package app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The browse filters travel as query pairs: what the filter panel sets must come back unchanged. */
public class BrowseQueryTest {

    @Test
    public void filtersSurviveTheQueryStringRoundTrip() {
        BrowseQuery query = new BrowseQuery.Builder()
                .setGenres(Arrays.asList(3, 7))
                .setDubbed(true)
                .setImdbRange(6.5f, null)
                .setSort("year")
                .build();
        // The pairs are both parsed back and encoded, so a single list serves both checks below.
        List<String[]> pairs = query.toQueryPairs();

        assertEquals(query, BrowseQuery.fromPairs(pairs));
        // Four settings are made, but countActiveFilters reports three.
        assertEquals(3, query.countActiveFilters());
        // The order is genres, imdb_min, dubbed, sort, and the brackets are percent-encoded. The
        // null upper bound sends no imdb_max.
        assertEquals("genres%5B%5D=3&genres%5B%5D=7&imdb_min=6.5&dubbed=1&sort=year", QueryEncoder.encode(pairs));
    }

    @Test
    public void defaultFilterSendsNothingAndBadListValuesAreDropped() {
        assertTrue(BrowseQuery.defaultFilter().toQueryPairs().isEmpty());
        // Of the two genres[] values, "x" is not a number and is dropped; 4 is kept, and the type
        // is still read.
        BrowseQuery parsed = BrowseQuery.fromPairs(QueryEncoder.pairsOf("genres[]", "x", "genres[]", "4", "type", "movie"));
        assertEquals(Arrays.asList(4), parsed.getGenres());
        assertEquals("movie", parsed.getType());
    }
}
