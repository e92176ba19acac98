/*
 * Covers the archive tab of MainActivity against the signed-in backend rule: preset tabs, the sort
 * and genre chips, the empty state, the advanced filter sheet and the actor search. Each test
 * opens the tab through openArchive, acts on chips and pickers, then waits with await for two
 * things: the item count of the grid's adapter (gridCount) and the last browse request the backend
 * recorded (lastBrowse). Picker dialogs are driven by pickInOpenPicker, which lays out the list
 * itself so its rows exist. The sheet's count and search delays are passed by advancing the main
 * looper's clock by hand.
 */
package app.browse;

import static com.zenledor.android.SignedInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.slider.RangeSlider;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.util.TextFormatter;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;
import com.zenledor.android.MainActivity;
import com.zenledor.android.R;
import com.zenledor.android.SignedInBackend;
import java.time.Duration;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The archive tab: the configuration's presets as tabs, the sort and genre chips. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseFragmentTest {

    /**
     * The rule's server records each browse request, which lastBrowse reads.
     */
    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void eachPresetTabSendsItsPresetAndKeepsItsOwnSort() throws Exception {
        View browse = openArchive();
        TabLayout tabs = browse.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Five tabs, one for each preset in the fetched configuration.
        assertEquals(5, tabs.getTabCount());
        // The first preset, new movies: the four movies, asked for under its key, counted in the title.
        assertTrue(await(() -> gridCount(browse) == 4));
        String count = browse.getContext().getString(R.string.disc_count_movie, TextFormatter.formatCount(4));
        assertTrue(await(() -> count.equals(((TextView) browse.findViewById(R.id.browse_title)).getText().toString())));
        // The query records each parameter as name=[value], so this checks that the first tab sent
        // its preset key.
        assertTrue(lastBrowse(), lastBrowse().contains("preset=[new_movies]"));

        // Chip 0 is the sort chip; picking a label makes it checked and shows that label.
        pick(chip(browse, 0), "امتیاز IMDb");
        assertTrue(await(() -> lastBrowse().contains("sort=[imdb]") && lastBrowse().contains("preset=[new_movies]")));
        assertTrue(chip(browse, 0).isChecked());
        assertEquals("امتیاز IMDb", chip(browse, 0).getText().toString());

        // Selecting the second tab switches to the series preset, which has two items and sends no
        // sort parameter, so the first tab's sort is not carried over.
        tabs.getTabAt(1).select();
        assertTrue(await(() -> gridCount(browse) == 2 && lastBrowse().contains("preset=[series]")));
        assertFalse(lastBrowse(), lastBrowse().contains("sort"));
        assertFalse("the series preset shows the other preset's sort", chip(browse, 0).isChecked());

        // Returning to the first tab brings back its own sort label, which shows the sort is
        // stored per tab.
        tabs.getTabAt(0).select();
        assertTrue(await(() -> gridCount(browse) == 4));
        assertEquals("امتیاز IMDb", chip(browse, 0).getText().toString());
    }

    @Test
    public void aPosterOfTheGridIsOnScreenAndOpensItsDetailsByTypeAndId() throws Exception {
        View browse = openArchive();
        // The test waits for the four items before looking at the grid's children.
        assertTrue(await(() -> gridCount(browse) == 4));
        RecyclerView grid = browse.findViewById(R.id.grid_view);
        assertTrue("no poster on screen", await(() -> grid.getChildCount() > 0 && SignedInBackend.onScreen(grid.getChildAt(0))));
        // The preset's count stands above the grid.
        assertEquals(browse.getContext().getString(R.string.disc_count_movie, TextFormatter.formatCount(4)),
                ((TextView) browse.findViewById(R.id.browse_title)).getText().toString());
        // The first grid child is clicked; since all four items are movies, it may open any id
        // from 101 to 104.
        grid.getChildAt(0).performClick();
        // The started intent is read from the application's shadow rather than the activity's.
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.zenledor.android.DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("movie", details.getStringExtra("vType"));
        // The regex accepts ids 101 to 104, the four movie items.
        assertTrue(details.getStringExtra("id"), details.getStringExtra("id").matches("10[1-4]"));
    }

    @Test
    public void theGenreChipAddsAGenreAndItsCloseIconLeadsToRemovingIt() throws Exception {
        View browse = openArchive();
        assertTrue(await(() -> gridCount(browse) == 4));

        // Chip 1 is the genre chip; the picked genre is sent as genres[]=[1] and narrows the grid
        // from four items to two.
        pick(chip(browse, 1), "درام");
        assertTrue(await(() -> lastBrowse().contains("genres[]=[1]") && gridCount(browse) == 2));
        assertTrue(chip(browse, 1).isChecked());
        assertEquals("درام", chip(browse, 1).getText().toString());

        // The close icon reopens the genre picker instead of clearing directly; tapping the genre
        // that is already picked removes it and restores all four items.
        chip(browse, 1).performCloseIconClick();
        pickInOpenPicker("درام");
        assertTrue(await(() -> !lastBrowse().contains("genres") && gridCount(browse) == 4));
        assertFalse(chip(browse, 1).isChecked());

        // No series is an animation: the empty state says so and offers to reset the filters, which its words do.
        ((TabLayout) browse.findViewById(R.id.tabs)).getTabAt(1).select();
        // On the series tab, the animation genre leaves no items, which brings up the empty state.
        assertTrue(await(() -> gridCount(browse) == 2));
        pick(chip(browse, 1), "انیمیشن");
        View action = browse.findViewById(R.id.stateAction);
        assertTrue("no reset offered", await(() -> gridCount(browse) == 0 && action.getVisibility() == View.VISIBLE));
        assertEquals(browse.getContext().getString(R.string.no_items_found),
                ((TextView) browse.findViewById(R.id.stateTitle)).getText().toString());
        // The whole state stands on screen above the nav bar, its icon too; the words stand inside the
        // clickable action, so a tap on them is the action's.
        assertTrue("the empty state runs off its panel", SignedInBackend.onScreen(browse.findViewById(R.id.stateIcon)));
        // The label must be a direct, non-clickable child of the clickable action, so a tap on the
        // words reaches the action's listener.
        TextView label = browse.findViewById(R.id.stateActionLabel);
        assertTrue(label.getParent() == action && !label.isClickable());
        com.zenledor.android.Taps.tap(label, browse.getContext().getString(R.string.reset_filters));
        // Resetting keeps the series preset, so the count goes back to 2, not 4.
        assertTrue("the reset did not clear the genre", await(() -> gridCount(browse) == 2 && !lastBrowse().contains("genres")));
    }

    @Test
    public void theAdvancedSheetCountsAsTheFilterChangesAndItsResultsButtonAppliesIt() throws Exception {
        View browse = openArchive();
        assertTrue(await(() -> gridCount(browse) == 4));
        // The sheet opens over the unfiltered grid of four.
        FilterDialogFragment sheet = openSheet(browse);
        View view = sheet.requireView();
        TextView results = view.findViewById(R.id.filterResultsText);
        // Each category shows all its chips in its line (the type row: all, movie, series), and each switch says what it filters.
        ChipGroup types = ((ViewGroup) view.findViewById(R.id.filterCategories)).getChildAt(0).findViewById(R.id.categoryChips);
        // The first category row (types) must hold exactly three chips, and each of them must be
        // on screen.
        assertEquals(3, types.getChildCount());
        for (int i = 0; i < types.getChildCount(); i++) {
            assertTrue(((Chip) types.getChildAt(i)).getText() + " is off screen", SignedInBackend.onScreen(types.getChildAt(i)));
        }
        assertEquals(sheet.getString(R.string.filter_switch_dubbed), ((TextView) view.findViewById(R.id.dubbedSwitch)).getText().toString());
        assertEquals(sheet.getString(R.string.filter_switch_subbed), ((TextView) view.findViewById(R.id.subbedSwitch)).getText().toString());

        // Series (201, 202), then from America, from 2020 on, IMDb 8 and up, dubbed: only 201.
        sheetChip(view, 0, "سریال").performClick();
        // Each change restarts the sheet's 400 ms count delay, so the clock is moved past it
        // before the count is awaited.
        afterTheCountDelay();
        String see2 = sheet.getString(R.string.filter_see_results, TextFormatter.formatCount(2));
        assertTrue(results.getText().toString(), await(() -> see2.contentEquals(results.getText())));
        sheetChip(view, 3, "آمریکا").performClick();
        // Only thumb 0 (the lower bound) moves, so a minimum is sent and no maximum.
        slide(view.findViewById(R.id.yearSlider), 0, 2020f);
        slide(view.findViewById(R.id.ratingSlider), 0, 8f);
        view.findViewById(R.id.dubbedSwitch).performClick();
        afterTheCountDelay();
        String see1 = sheet.getString(R.string.filter_see_results, TextFormatter.formatCount(1));
        assertTrue(results.getText().toString(), await(() -> see1.contentEquals(results.getText())));
        // While the sheet is open, the count is fetched with a one-item page.
        assertTrue(lastBrowse(), lastBrowse().contains("per_page=[1]"));

        results.performClick();
        // Applying the filters sends a normal page of 24, and the grid shows the single matching
        // item.
        assertTrue(lastBrowse(), await(() -> gridCount(browse) == 1 && lastBrowse().contains("per_page=[24]")));
        // imdb_min is matched only up to "8", because the value that follows depends on how the
        // float is formatted.
        for (String sent : new String[]{"type=[series]", "countries[]=[2]", "year_min=[2020]", "imdb_min=[8", "dubbed=[1]"}) {
            assertTrue(lastBrowse(), lastBrowse().contains(sent));
        }
        // Applying the filters also closes the sheet.
        assertFalse(sheet.isAdded());
    }

    @Test
    public void anActorFoundByNameIsAppliedAndTheSheetsResetClearsIt() throws Exception {
        View browse = openArchive();
        assertTrue(await(() -> gridCount(browse) == 4));
        FilterDialogFragment sheet = openSheet(browse);
        // The actor row's add chip opens the remote search; the typed name is asked 300 ms after the last key.
        sheetChip(sheet.requireView(), 8, "+ " + sheet.getString(R.string.filter_more_chip)).performClick();
        // The add chip opens the actor search as a separate dialog.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((TextView) picker.findViewById(R.id.search_input_042a)).setText("john");
        // 350 ms passes the 300 ms search delay after the text was set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        RecyclerView found = picker.findViewById(R.id.recycler_view);
        assertTrue("the stand-in's actor was not listed", await(() -> found.getAdapter().getItemCount() == 1));
        pickInOpenPicker("John Carter");
        assertTrue(((Chip) sheetChip(sheet.requireView(), 8, "John Carter")).isChecked());
        sheet.requireView().findViewById(R.id.filterResultsText).performClick();
        // The picked actor is sent by id as actors[]=[2], leaving two items.
        assertTrue(lastBrowse(), await(() -> gridCount(browse) == 2 && lastBrowse().contains("actors[]=[2]")));

        // Reopened, the sheet shows the actor by name; its reset clears it, and the results button sends none.
        FilterDialogFragment again = openSheet(browse);
        // A freshly opened sheet must still show the applied actor as a checked chip.
        View view = again.requireView();
        assertTrue(((Chip) sheetChip(view, 8, "John Carter")).isChecked());
        view.findViewById(R.id.filterReset).performClick();
        // After the reset, the actor row keeps only its add chip, so the picked actor's chip is
        // gone.
        assertEquals(1, ((ChipGroup) ((ViewGroup) view.findViewById(R.id.filterCategories)).getChildAt(8)
                .findViewById(R.id.categoryChips)).getChildCount());
        view.findViewById(R.id.filterResultsText).performClick();
        assertTrue(lastBrowse(), await(() -> gridCount(browse) == 4 && lastBrowse().contains("per_page=[24]")));
        assertFalse(lastBrowse(), lastBrowse().contains("actors"));
    }

    /** Opens the advanced filter sheet from the bar's filter chip and waits for its options. */
    private static FilterDialogFragment openSheet(View browse) throws Exception {
        // Chip 3 of the bar is the filter chip that opens the sheet.
        chip(browse, 3).performClick();
        // The await never succeeds, so this always waits 100 ms for the sheet fragment to be
        // added.
        await(() -> false, 100);
        // The sheet is a child fragment of the archive fragment, found by the "filter_sheet" tag.
        FilterDialogFragment sheet = (FilterDialogFragment) FragmentManager.findFragment(browse)
                .getChildFragmentManager().findFragmentByTag("filter_sheet");
        // filterBody becomes visible only once the options have loaded; until then, chip lookups
        // would find nothing.
        assertTrue("the sheet's options never arrived", await(() -> sheet.getView() != null
                && sheet.requireView().findViewById(R.id.filterBody).getVisibility() == View.VISIBLE));
        return sheet;
    }

    /** The sheet asks for a count 400 ms after the last change; the looper's clock moves only when told. */
    private static void afterTheCountDelay() {
        // 450 ms passes the 400 ms delay with a 50 ms margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
    }

    /** The chip with this label in the sheet's category row (rows follow FilterDialogFragment.CATEGORIES). */
    private static View sheetChip(View sheet, int row, String label) {
        // row indexes the sheet's category rows: 0 is type, 3 is country and 8 is actor in these
        // tests.
        ChipGroup chips = ((ViewGroup) sheet.findViewById(R.id.filterCategories)).getChildAt(row).findViewById(R.id.categoryChips);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (label.equals(((Chip) chips.getChildAt(i)).getText().toString())) return chips.getChildAt(i);
        }
        // Failing here names the missing label, instead of failing later on a null click.
        throw new AssertionError("no chip " + label);
    }

    /** Moves one thumb of a range slider as a user would (the slider's accessibility action reports fromUser). */
    private static void slide(RangeSlider slider, int thumb, float value) {
        // The value travels in a Bundle, which is how ACTION_SET_PROGRESS receives its target
        // value.
        Bundle args = new Bundle();
        args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, value);
        // The result is asserted, so a rejected action fails the test instead of leaving the
        // slider unchanged.
        assertTrue(slider.getAccessibilityNodeProvider().performAction(thumb,
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), args));
    }

    /** Stores the configuration (its catalog presets) as the splash does, then opens the archive tab. */
    private View openArchive() throws Exception {
        // The presets come from the configuration, so it must be stored before the activity builds
        // its tabs.
        SignedInBackend.fetchConfiguration();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The activity opens on its default tab, so the test switches to "archive" before looking
        // up that fragment.
        main.navigateTo("archive");
        return main.getSupportFragmentManager().findFragmentByTag("archive").requireView();
    }

    private String lastBrowse() {
        List<String> all = backend.server.browseRequests();
        // An empty string is returned when there are no requests, so every contains check fails
        // and await keeps polling instead of throwing.
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }

    private static int gridCount(View browse) {
        RecyclerView grid = browse.findViewById(R.id.grid_view);
        // -1 means there is no adapter yet, so a check such as gridCount == 0 cannot pass before
        // the grid is filled.
        return grid.getAdapter() == null ? -1 : grid.getAdapter().getItemCount();
    }

    private static Chip chip(View browse, int index) {
        // The bar's chips are addressed by position: 0 sort, 1 genre, 3 filter sheet.
        return (Chip) ((ChipGroup) browse.findViewById(R.id.chips_group)).getChildAt(index);
    }

    /** Opens the chip's picker and picks the choice with this label. */
    private static void pick(Chip chip, String label) throws Exception {
        chip.performClick();
        pickInOpenPicker(label);
    }

    /** Taps the choice in the picker that is showing, then confirms (a single-choice picker closes on the tap). */
    private static void pickInOpenPicker(String label) throws Exception {
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        // The picker's list is measured and laid out at 720×1200 so it creates its rows; without
        // this, getChildCount would be 0 and nothing would be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // Every visible row whose title matches is clicked, not only the first one.
            if (label.equals(((TextView) item.findViewById(R.id.title_0429)).getText().toString())) item.performClick();
        }
        // A multi-choice picker stays open after the tap, so its confirm view is clicked; a
        // single-choice picker has already closed.
        if (picker.isShowing()) picker.findViewById(R.id.view_0423).performClick();
        await(() -> false, 100);
    }
}
