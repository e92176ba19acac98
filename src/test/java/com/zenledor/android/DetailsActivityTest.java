/*
 * Opens DetailsActivity as a poster tap would and drives it against a signed-in server. The tests
 * cover the plan gate on play and cast navigation to the catalog, and check that a like is kept,
 * along with the share text and the trailer link. They also check the phone layout and wording,
 * and the series seasons and episodes. scrollToRow is the shared step: it waits for the row list
 * to contain a section and scrolls until that row's view is bound. Most checks poll with
 * SignedInBackend.await, because the page fills in from network answers.
 */
package com.zenledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.details.rows.SectionItem;
import app.links.MediaItem;
import com.zenledor.android.feature.catalog.CatalogActivity;
import com.zenledor.android.feature.links.LinksActivity;
import com.zenledor.android.feature.plans.PlansActivity;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every test talks to the server held by the backend rule, and titles 101, 102, 201 and 202 differ
 * in their access level and type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DetailsActivityTest {

    /**
     * The rule gives each test a signed-in server; backend.server supplies the base URL for the
     * trailer check.
     */
    @Rule public final SignedInBackend backend = new SignedInBackend();

    static DetailsActivity open(String type, String id) throws Exception {
        // As Navigator.openDetails sends it from a poster.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("resume", false).putExtra("vType", type).putExtra("id", id);
        // setup() takes the activity through create, start and resume, so its load requests are
        // already sent when open returns.
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
    }

    /** Scrolls the page's list to the row of that section, once loaded, and returns the row's view. */
    static View scrollToRow(DetailsActivity details, SectionItem.SectionType type) throws Exception {
        RecyclerView list = details.findViewById(R.id.detail_rv_primary);
        // A one-slot array so the polling lambda can write back the index it found.
        int[] position = {-1};
        assertTrue("the page never showed its " + type + " row", SignedInBackend.await(() -> {
            app.details.rows.RowAdapter adapter = (app.details.rows.RowAdapter) list.getAdapter();
            // The whole list is scanned, so the last row of the requested type wins; -1 stays if
            // there is none yet.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (((SectionItem) adapter.getCurrentList().get(i)).type == type) position[0] = i;
            }
            return position[0] >= 0;
        }, 15_000));
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position[0], 300);
        // Scrolling binds the row only after a layout pass, so the test waits up to 5 seconds for
        // its view holder.
        SignedInBackend.await(() -> list.findViewHolderForAdapterPosition(position[0]) != null, 5_000);
        return list.findViewHolderForAdapterPosition(position[0]).itemView;
    }

    /** Every text in the view tree, for checking that no control reads the placeholder word. */
    static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void playOfANonFreeTitleAsksForAPlanAndAFreeOneGoesToItsLinks() throws Exception {
        // The stand-in account is unpaid: title 102 (access 1) needs a plan.
        DetailsActivity paid = open("movie", "102");
        // Play is pressed again on each poll until a dialog exists, because a tap made before the
        // title's details load shows nothing.
        assertTrue("the plans prompt never showed", SignedInBackend.await(() -> {
            if (ShadowDialog.getLatestDialog() == null) paid.onPlayClick();
            return ShadowDialog.getLatestDialog() != null;
        }, 15_000));
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_confirm_bt_confirm).performClick();
        // The condition is always false, so this is a plain 300 ms wait while the confirm's work
        // runs.
        SignedInBackend.await(() -> false, 300);
        assertEquals(PlansActivity.class.getName(), shadowOf(paid).getNextStartedActivity().getComponent().getClassName());

        // Title 101 is free (access 0): play goes on to its links.
        DetailsActivity free = open("movie", "101");
        // Play is retried on each poll until a started intent names LinksActivity, which covers
        // the time before the page has loaded.
        assertTrue("the links never opened", SignedInBackend.await(() -> {
            free.onPlayClick();
            Intent next = shadowOf(free).getNextStartedActivity();
            return next != null && LinksActivity.class.getName().equals(next.getComponent().getClassName());
        }, 15_000));
    }

    @Test
    public void aCastMemberOpensTheCatalogFilteredByThatPerson() throws Exception {
        DetailsActivity details = open("movie", "102");
        // The cast row hands the tapped member on: John Carter (2) acts in 102, 103 and 201.
        details.onCastMemberClick(new app.details2.ItemDetails.CastMember(2, "John Carter",
                app.details2.ItemDetails.CastMember.Role.ACTOR));
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), next.getComponent().getClassName());
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, next).setup().get();
        RecyclerView grid = catalog.findViewById(R.id.grid_view);
        assertTrue(SignedInBackend.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0, 15_000));
        // A short wait after the first items show lets any later page arrive, so the count of 3 is
        // final.
        SignedInBackend.await(() -> false, 300);
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    @Test
    public void aLikeIsRecordedShareSendsTheLinkAndTheTrailerOpensInTheWebPage() throws Exception {
        DetailsActivity details = open("movie", "102");
        scrollToRow(details, SectionItem.SectionType.FEEDBACK).findViewById(R.id.thumb_up).performClick();
        // One second for the like to reach the server before the title is opened again.
        SignedInBackend.await(() -> false, 1_000);
        // The stand-in keeps the like: the title opened afresh shows it.
        DetailsActivity again = open("movie", "102");
        View feedback = scrollToRow(again, SectionItem.SectionType.FEEDBACK);
        assertTrue("the like was not kept", SignedInBackend.await(() -> feedback.findViewById(R.id.thumb_up).isSelected(), 15_000));

        again.findViewById(R.id.header_share_icon).performClick();
        // The started intent is a chooser; the ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("/share/movie/102.html"));
        // The original title, the director and the genres under their own labels.
        assertTrue(shared, shared.contains(again.getString(R.string.share_label_original_name) + ": The Last Warden"));
        assertTrue(shared, shared.contains(again.getString(R.string.share_label_directors_movie) + ": Kenji Mori"));
        assertTrue(shared, shared.contains(again.getString(R.string.share_label_tagline) + ": اکشن , درام"));
        // The title line starts with the year.
        assertTrue(((TextView) scrollToRow(again, SectionItem.SectionType.TITLE).findViewById(R.id.details_info_summary))
                .getText().toString().startsWith(app.util.TextFormatter.normalize("2023")));

        scrollToRow(again, SectionItem.SectionType.HERO).findViewById(R.id.trailer_button).performClick();
        Intent web = shadowOf(again).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The trailer opens in WebViewActivity with a URL built from the server's base URL.
        assertEquals(backend.server.baseUrl() + "web/trailer/102", web.getStringExtra("url"));
    }

    @Test
    public void aPhonePageIsOneListUnderItsHeaderAndEachControlHasItsOwnWords() throws Exception {
        DetailsActivity details = open("movie", "102");
        // The two-column tablet page is not used on a phone: one list fills the screen under the header.
        assertNull(details.findViewById(R.id.detail_rv_secondary));
        RecyclerView list = details.findViewById(R.id.detail_rv_primary);
        View actions = scrollToRow(details, SectionItem.SectionType.ACTIONS);
        // The list is as tall as the whole decor view, which shows it is one list filling the
        // screen.
        assertEquals(details.getWindow().getDecorView().getHeight(), list.getHeight());
        assertTrue(SignedInBackend.onScreen(details.findViewById(R.id.header_back_button)));
        assertTrue(SignedInBackend.onScreen(actions.findViewById(R.id.details_actions_container)));
        assertEquals(details.getString(R.string.details_share),
                ((TextView) actions.findViewById(R.id.mangoDetailActionWatchListBtn)).getText().toString());
        View feedback = scrollToRow(details, SectionItem.SectionType.FEEDBACK);
        assertEquals(details.getString(R.string.details_report), ((TextView) feedback.findViewById(R.id.not_interested)).getText().toString());
        View comments = scrollToRow(details, SectionItem.SectionType.COMMENTS);
        assertEquals(details.getString(R.string.details_write_comment),
                ((TextView) comments.findViewById(R.id.details_expand_rate_btn)).getText().toString());

        // Scrolled through from the top, no row reads the placeholder word.
        StringBuilder texts = new StringBuilder();
        list.scrollToPosition(0);
        SignedInBackend.await(() -> false, 300);
        // Scrolls 600 pixels at a time and collects the texts each time, until the list can no
        // longer scroll down.
        do {
            collectTexts(list, texts);
            list.scrollBy(0, 600);
            SignedInBackend.await(() -> false, 100);
        } while (list.canScrollVertically(1));
        // One more pass after the loop picks up the rows brought in by the last scroll.
        collectTexts(list, texts);
        // The whole collected text is the failure message, so a failure shows which row carried
        // the word.
        assertFalse(texts.toString(), texts.toString().contains("انتخاب"));

        // The header menu offers the report, whose tap opens the report sheet.
        details.findViewById(R.id.header_menu_icon).performClick();
        SignedInBackend.await(() -> false, 300);
        TextView report = ShadowDialog.getLatestDialog().findViewById(R.id.menu_report);
        assertEquals(details.getString(R.string.details_report), report.getText().toString());
        report.performClick();
        // The report sheet counts as open once the latest dialog contains dlg_rg_sound.
        assertTrue("the report sheet never opened", SignedInBackend.await(() ->
                ShadowDialog.getLatestDialog().findViewById(R.id.dlg_rg_sound) != null, 5_000));
    }

    @Test
    public void aSeriesShowsItsSeasonsAndEpisodesAndPlayOfAFreeOneOpensItsSeasonsLinks() throws Exception {
        // Title 201 has two seasons: the seasons row shows a tab each, and a tab selects its season.
        DetailsActivity paid = open("series", "201");
        View seasons = scrollToRow(paid, SectionItem.SectionType.EPISODES);
        ViewGroup tabs = seasons.findViewById(R.id.seasons_row);
        assertEquals(2, tabs.getChildCount());
        assertTrue(SignedInBackend.onScreen(tabs.getChildAt(1)));
        // The first season's tab starts out selected.
        assertTrue(tabs.getChildAt(0).isSelected());
        tabs.getChildAt(1).performClick();
        assertTrue("the second season was not selected", SignedInBackend.await(() -> {
            // The tabs are looked up again on each poll, and null is returned until the row exists
            // as a ViewGroup.
            ViewGroup row = seasonTabs(paid);
            return row != null && row.getChildAt(1).isSelected();
        }, 15_000));

        // Title 202 is free: its episodes show as cards, a card opens that episode's links, and play
        // opens the links of its season, not of a movie.
        DetailsActivity free = open("series", "202");
        View episodes = scrollToRow(free, SectionItem.SectionType.EPISODES);
        RecyclerView cards = episodes.findViewById(R.id.episodes_recycler);
        // The cards appear only after the episodes load, so the child count is polled.
        assertTrue("no episode cards", SignedInBackend.await(() -> cards.getChildCount() > 0, 15_000));
        assertTrue(SignedInBackend.onScreen(cards.getChildAt(0).findViewById(R.id.episode_number_text)));
        cards.getChildAt(0).performClick();
        Intent episode = shadowOf(free).getNextStartedActivity();
        assertEquals(LinksActivity.class.getName(), episode.getComponent().getClassName());
        // An episode's links are opened with a MediaItem that is a series.
        assertTrue(((MediaItem) episode.getParcelableExtra("links_args")).isSeries());
        // An AtomicReference keeps the intent found inside the lambda for the asserts after it.
        java.util.concurrent.atomic.AtomicReference<Intent> play = new java.util.concurrent.atomic.AtomicReference<>();
        assertTrue("play opened no links", SignedInBackend.await(() -> {
            free.onPlayClick();
            play.set(shadowOf(free).getNextStartedActivity());
            return play.get() != null;
        }, 15_000));
        assertEquals(LinksActivity.class.getName(), play.get().getComponent().getClassName());
        assertTrue("play opened the links of a movie", ((MediaItem) play.get().getParcelableExtra("links_args")).isSeries());
    }

    /**
     * Returns the seasons row only if it exists and is a ViewGroup, and null otherwise, so the
     * polling lambda above can test for absence.
     */
    private static ViewGroup seasonTabs(DetailsActivity details) {
        View tabs = details.findViewById(R.id.seasons_row);
        return tabs instanceof ViewGroup ? (ViewGroup) tabs : null;
    }
}
