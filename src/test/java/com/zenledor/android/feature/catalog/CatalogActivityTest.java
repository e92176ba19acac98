package com.zenledor.android.feature.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.browse.BrowseQuery;
import app.deeplink.ActionRouter;
import app.deeplink.Navigator;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.R;
import com.zenledor.android.feature.search.SearchActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CatalogActivityTest {

    /**
     * The rule gives each test a signed-in session and a server whose browse requests are logged
     * in order.
     */
    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void aGenreLinkOpensTheCatalogWithOnlyThatGenre() throws Exception {
        // As GenresFragment and the home genre cards send it: genre 1 (drama), any type.
        Intent intent = CatalogActivity.newIntent(RuntimeEnvironment.getApplication(), "drama", null,
                Navigator.genreFilter(1, null));
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, intent).setup().get();
        RecyclerView grid = catalog.findViewById(R.id.grid_view);
        // The first load gets a longer 15 second timeout than the default.
        assertTrue("no results arrived", SignedInBackend.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0, 15_000));
        // Polling a condition that never holds simply waits 500 ms, so late pages or duplicate
        // loads would have time to show before the exact count is checked.
        SignedInBackend.await(() -> false, 500);
        // The stand-in holds three drama titles (101, 102, 201) among six.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertTrue(SignedInBackend.onScreen(grid.getChildAt(0)));
        // A series' card tells whether it still airs: the ongoing series 201 (City of Fog) says so.
        TextView meta = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Finds the card whose content description is the series title; if that card is not
            // laid out, meta stays null and the next check fails.
            if ("شهر مه".contentEquals(grid.getChildAt(i).getContentDescription())) meta = grid.getChildAt(i).findViewById(R.id.metaText);
        }
        // The ongoing label comes last in the meta line, after the other card details.
        assertTrue(meta.getText().toString(), meta.getText().toString().endsWith(catalog.getString(R.string.series_status_ongoing)));
        // The toolbar's search button says so and opens the search screen.
        TextView searchButton = catalog.findViewById(R.id.btn_search);
        assertTrue(SignedInBackend.onScreen(searchButton));
        assertEquals(catalog.getString(R.string.action_search), searchButton.getText().toString());
        searchButton.performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(catalog).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCountryLinkOpensTheCatalogWithOnlyThatCountry() throws Exception {
        // As a push or banner action "country" with code 1 (Iran) is routed: 101 and 202 of the six titles.
        ActionRouter.route(RuntimeEnvironment.getApplication(), "country", "1", null, "ایران");
        // Routing only starts the activity, so the intent is read back and used to build the
        // catalog by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), intent.getComponent().getClassName());
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, intent).setup().get();
        RecyclerView grid = catalog.findViewById(R.id.grid_view);
        assertTrue("no results arrived", SignedInBackend.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0));
        SignedInBackend.await(() -> false, 300);
        assertEquals(2, grid.getAdapter().getItemCount());
        // The first browse request must carry the country code as a filter parameter; the server
        // records parameters in the "name=[value]" form.
        assertTrue(backend.server.browseRequests().toString(), backend.server.browseRequests().get(0).contains("countries[]=[1]"));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageAndStopsAtTheLast() throws Exception {
        // 6 + 30 titles: a first page of 24 and a last page of 12, as a home shortcut opens them (no filter).
        backend.server.addGeneratedTitles(30);
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, CatalogActivity.newIntent(
                RuntimeEnvironment.getApplication(), "all", null, BrowseQuery.defaultFilter())).setup().get();
        RecyclerView grid = catalog.findViewById(R.id.grid_view);
        assertTrue("no first page", SignedInBackend.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 24));
        SignedInBackend.await(() -> false, 300);
        // Exactly one request after the first page shows means the grid does not fetch ahead
        // before the user scrolls.
        assertEquals("a page was asked for before the end was reached", 1, backend.server.browseRequests().size());

        // A scroll far beyond the content is clamped to the end, which triggers the next page.
        grid.scrollBy(0, 100_000);
        assertTrue("page 2 was not appended", SignedInBackend.await(() -> grid.getAdapter().getItemCount() == 36));
        assertTrue(backend.server.browseRequests().get(1), backend.server.browseRequests().get(1).contains("page=[2]"));

        grid.scrollBy(0, 100_000);
        // After the last page a second scroll to the end must not ask for a third page; the count
        // stays at 24 + 12 = 36.
        SignedInBackend.await(() -> false, 500);
        assertEquals("a page past the last was asked for", 2, backend.server.browseRequests().size());
        assertEquals(36, grid.getAdapter().getItemCount());
    }
}
