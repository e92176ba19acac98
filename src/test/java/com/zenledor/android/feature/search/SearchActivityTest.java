/*
 * Drives the search screen in several ways: a query passed in through the query extra, typed text
 * and its suggestion panel, the switch to the results panel, the series filter, and the trending
 * and recent rows shown when nothing is typed. Results live in a catalog fragment inside the
 * activity, so grid() looks that fragment up and returns null until its view exists. After text is
 * typed, the main looper is advanced 350 ms so the delayed lookup runs before any answer is
 * awaited. The filter test also reads the browse requests the server recorded, which shows the
 * filter was sent as query parameters.
 */
package com.zenledor.android.feature.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import app.browse.BundleCodec;
import app.util.TextFormatter;
import com.zenledor.android.feature.catalog.CatalogActivity;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchActivityTest {

    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void aHandedOverQueryShowsItsResults() throws Exception {
        // As the splash hands on a shared text: SearchActivity.startWithQuery(splash, text).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("query", "شهر مه");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Allows 15 seconds, because results come from the catalog fragment's load; the fragment,
        // its grid and the adapter may each be null before then.
        assertTrue("no results arrived", SignedInBackend.await(() -> grid(search) != null
                && grid(search).getAdapter() != null && grid(search).getAdapter().getItemCount() > 0, 15_000));
        // A condition that never holds makes await simply run the app for 300 ms, so any late
        // update would show in the count below.
        SignedInBackend.await(() -> false, 300);
        // The handed-over title must produce exactly one result.
        assertEquals(1, grid(search).getAdapter().getItemCount());
    }

    @Test
    public void aQueryWithNoMatchShowsTheEmptyState() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("query", "zzzz");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // The empty state is a view inside the catalog fragment, looked up again on each poll
        // because the fragment and its view appear later.
        assertTrue("the empty state never showed", SignedInBackend.await(() -> {
            Fragment catalog = search.getSupportFragmentManager().findFragmentById(R.id.catalog_fragment);
            View state = catalog == null || catalog.getView() == null ? null : catalog.getView().findViewById(R.id.state_view);
            return state != null && state.getVisibility() == View.VISIBLE;
        }, 15_000));
        assertEquals(0, grid(search).getAdapter().getItemCount());
    }

    @Test
    public void typedTextThatMatchesNothingShowsTheNoResultRowInTheSuggestionPanel() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        // With no text typed, the sections panel is visible.
        assertTrue(SignedInBackend.onScreen(search.findViewById(R.id.search_sections)));
        ((EditText) search.findViewById(R.id.search_query)).setText("zzzz");
        // Advances virtual time by 350 ms so the delayed lookup for the typed text runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        RecyclerView list = search.findViewById(R.id.search_results);
        String none = search.getString(R.string.search_no_results_marquee);
        // The note row is the adapter's TextView (this crashed), inside the suggestion panel that replaced the sections.
        assertTrue("the no-result row never showed", SignedInBackend.await(() -> list.getChildCount() == 1
                && list.getChildAt(0) instanceof TextView && none.contentEquals(((TextView) list.getChildAt(0)).getText())));
        // The note row must be visible, not merely attached.
        assertTrue(SignedInBackend.onScreen(list.getChildAt(0)));
        // Typed text hides the sections, and because no query was submitted the results panel
        // stays hidden too.
        assertEquals(View.GONE, search.findViewById(R.id.search_sections).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.search_results_panel).getVisibility());
    }

    @Test
    public void typedTextShowsSuggestionsAPersonOpensTheCatalogSeeAllShowsResultsAndTheSeriesFilterNarrowsThem() throws Exception {
        // As the header's search button opens it (SearchActivity.start): no query yet.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        ((EditText) search.findViewById(R.id.search_query)).setText("john");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        // The stand-in suggests the three titles John Carter acts in, then John Carter himself.
        RecyclerView list = search.findViewById(R.id.search_results);
        // Six rows in all; position 0 carries the see-all action and position 5 the person row, as
        // used below.
        assertTrue("no suggestions arrived", SignedInBackend.await(() -> list.getAdapter().getItemCount() == 6));
        assertTrue("the suggestions are off screen", SignedInBackend.await(() -> list.getChildCount() > 1 && SignedInBackend.onScreen(list.getChildAt(1))));
        // The list is laid out at full size so all six rows get view holders; without this,
        // findViewHolderForAdapterPosition(5) could return null for a row below the window.
        laidOut(list);
        // The name view is taken from the row at adapter position 5; its parent row is what
        // receives the click.
        View person = list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.search_person_name);
        assertEquals("John Carter", ((TextView) person).getText().toString());
        ((View) person.getParent()).performClick();
        // Clicking the person row starts CatalogActivity, and the intent is read here.
        Intent catalog = shadowOf(search).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), catalog.getComponent().getClassName());
        // The filter extra is decoded with the same BundleCodec the screen wrote it with, and must
        // name only actor 2.
        assertEquals(Collections.singletonList(2), BundleCodec.readFilter(catalog.getExtras(), "filter").getActors());

        // The see-all action in the first row submits the query and opens the results panel.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.section_action).performClick();
        assertTrue("no results arrived", SignedInBackend.await(() -> grid(search) != null
                && grid(search).getAdapter() != null && grid(search).getAdapter().getItemCount() == 3));
        // The results panel replaced the suggestions, and the grid's posters are on screen.
        assertEquals(View.GONE, search.findViewById(R.id.search_suggestions).getVisibility());
        assertTrue("the results grid is off screen", SignedInBackend.await(() -> grid(search).getChildCount() > 0
                && SignedInBackend.onScreen(grid(search).getChildAt(0))));
        // Once results arrive, the series filter label shows its count, built from the same string
        // resource and count formatter.
        TextView series = search.findViewById(R.id.searchFilterSeries);
        String seriesCount = search.getString(R.string.search_filter_label_with_count,
                search.getString(R.string.search_filter_series), TextFormatter.formatCount(1));
        assertTrue(series.getText().toString(), SignedInBackend.await(() -> seriesCount.equals(series.getText().toString())));
        series.performClick();
        assertTrue("the series filter did not narrow the results", SignedInBackend.await(() -> grid(search) != null
                && grid(search).getAdapter() != null && grid(search).getAdapter().getItemCount() == 1));
        // The last recorded browse request must carry the query, the series type and a page size
        // of 24; the parameters appear as name=[value], so contains is enough.
        List<String> sent = backend.server.browseRequests();
        String last = sent.get(sent.size() - 1);
        assertTrue(last, last.contains("q=[john]") && last.contains("type=[series]") && last.contains("per_page=[24]"));
    }

    private static void laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        // Layout must follow measure. At xhdpi, 360dp is 720 px, so the width matches the window,
        // while 2400 px is taller than the 1280 px window so rows past the fold are laid out too.
        list.layout(0, 0, 720, 2400);
    }

    /**
     * Returns null while the catalog fragment or its view is not yet there.
     */
    private static RecyclerView grid(SearchActivity search) {
        Fragment catalog = search.getSupportFragmentManager().findFragmentById(R.id.catalog_fragment);
        return catalog == null || catalog.getView() == null ? null : catalog.getView().findViewById(R.id.grid_view);
    }

    // ---- The start screen's trending list ----

    @Test
    public void anEmptySearchListsTheMostWatchedTitlesAsTrendingAndWhatTheUserWatchedLately() throws Exception {
        // Progress as the player stores it puts the title in the watch history.
        container.AppContainer.getInstance().getWatchSyncStore().saveProgress(new watch.StreamKey("movie", "101", 0),
                new app.watch.WatchSyncStore.ProgressRecord("Journey North", null, null, null, 0, 0, 0, 0), 600_000, 5_400_000);
        // Progress is saved before the screen opens, so its first load of the recent row already
        // includes the title.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        // The data set's most watched title.
        assertTrue("no trending titles", SignedInBackend.await(() -> showsTitle(search.getWindow().getDecorView(), "شهر مه")));
        // The recent row, under its own header, shows the watched title's card on screen; a tap opens its details.
        View recent = search.findViewById(R.id.section_recent);
        // The recent row is searched on its own, so the title must appear there and not only in
        // the trending list.
        assertTrue("no recent row", SignedInBackend.await(() -> showsTitle(recent, "Journey North")));
        // Lets 50 ms of queued layout work run before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Taps.find locates the recent header's text within the recent row.
        assertTrue(SignedInBackend.onScreen(com.zenledor.android.Taps.find(recent, search.getString(R.string.search_header_recent))));
        TextView title = com.zenledor.android.Taps.find(recent, "Journey North");
        assertTrue(SignedInBackend.onScreen(title));
        // Walks up from the title text to the enclosing PosterCardView, which owns the click; the
        // loop assumes such an ancestor exists.
        View card = title;
        while (!(card instanceof com.zenledor.android.core.ui.PosterCardView)) card = (View) card.getParent();
        card.performClick();
        Intent details = shadowOf(search).getNextStartedActivity();
        assertEquals(com.zenledor.android.DetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries the saved movie's id as a string extra.
        assertEquals("101", details.getStringExtra("id"));
    }

    /**
     * A depth-first search for a TextView that is shown and whose text contains the title; isShown
     * needs the whole chain of ancestors to be visible, so hidden sections do not count.
     */
    private static boolean showsTitle(View view, String title) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(title)) return true;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (showsTitle(((android.view.ViewGroup) view).getChildAt(i), title)) return true;
            }
        }
        return false;
    }
}
