/*
 * Drives MainActivity through Robolectric on a phone-sized xhdpi screen while the SignedInBackend
 * rule keeps the demo account signed in against a local BackendServer. Each test builds the
 * activity, idles the main looper so posted fragment work and layout run, then reads the tabs back
 * from the support fragment manager by their tags "home", "genres" and "archive". The first test
 * walks tab switches and the back stack to the exit sheet. The second checks the nav bar's items,
 * the home list's room above the bar and the archive grid's first row. top and bottom give the
 * window coordinates those layout checks compare.
 */
package com.zenledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;
import app.browse.BrowseFragment;
import com.zenledor.android.feature.search.SearchActivity;
import genres.GenresFragment;
import home.HomeFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The qualifiers fix a 360×640 dp screen at xhdpi, so the layout assertions below see the phone
 * layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    /**
     * As a rule it starts the server and signs in before each test and stops the server after, so
     * MainActivity opens signed in.
     */
    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void tabsSwitchAndBackLeadsToTheExitSheet() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // setup() runs create through resume, but work posted to the main looper (fragment
        // commits, layout) waits until idle() runs it; without this the tag lookups below could
        // find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("home") instanceof HomeFragment);
        // The home tab's rows take the screen (the TV's focused-card hero stays hidden on a phone).
        android.view.View home = main.getSupportFragmentManager().findFragmentByTag("home").requireView();
        assertTrue(SignedInBackend.onScreen(home.findViewById(R.id.rv_list_category)));
        assertEquals(android.view.View.GONE, home.findViewById(R.id.home_tv_hero).getVisibility());
        // navigateTo takes the same tag that findFragmentByTag then reads.
        main.navigateTo("genres");
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("genres") instanceof GenresFragment);
        main.navigateTo("archive");
        Fragment archive = main.getSupportFragmentManager().findFragmentByTag("archive");
        assertTrue(archive instanceof BrowseFragment && archive.isVisible());
        // The tab's header search opens the search screen.
        archive.requireView().findViewById(R.id.mainHeaderSearch).performClick();
        // getNextStartedActivity pops the intent the click queued; the search screen itself is not
        // run.
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Back retraces the tabs newest first: this press returns to genres, the next to home, and
        // the third, made on the first tab, opens the exit sheet instead of finishing.
        main.onBackPressed();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("genres").isVisible());
        main.onBackPressed();
        main.onBackPressed();
        // getLatestDialog returns the most recent dialog shown, so it is null only if the third
        // press opened none.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull("back on the first tab asks before leaving", sheet);
        assertEquals(false, main.isFinishing());
        // The exit sheet shows its question and both buttons; staying closes it, exiting finishes.
        shadowOf(Looper.getMainLooper()).idle();
        // The idle above lets the sheet lay out, so onScreen can see a non-empty visible area for
        // the title.
        assertTrue(SignedInBackend.onScreen(Taps.find(sheet.getWindow().getDecorView(), main.getString(R.string.dialog_exit_title))));
        Taps.tap(sheet.getWindow().getDecorView(), R.string.dialog_exit_stay);
        assertFalse(sheet.isShowing());
        assertFalse(main.isFinishing());
        // Another back press on home opens a new sheet, so the latest dialog is read again rather
        // than reusing the dismissed one.
        main.onBackPressed();
        Dialog again = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        Taps.tap(again.getWindow().getDecorView(), R.string.dialog_exit_leave);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theNavBarShowsEveryTabAndTheArchiveGridShowsCardsSideBySide() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup bar = main.findViewById(R.id.footer_view);
        // One child per tab, indexes 0 to 3, with home at 0 and the archive at 2 as the later taps
        // assume.
        assertEquals(4, bar.getChildCount());
        // Every item's icon is on screen; only the selected one (home) shows its label.
        for (int i = 0; i < 4; i++) {
            View item = bar.getChildAt(i);
            assertTrue("tab " + i + " has no icon on screen", SignedInBackend.onScreen(item.findViewById(R.id.icon)));
            // True only for i == 0: at start the home item is selected, so only its label is
            // visible.
            assertEquals(i == 0, SignedInBackend.onScreen(item.findViewById(R.id.label)));
        }
        assertEquals(main.getString(R.string.nav_home_label), ((TextView) bar.getChildAt(0).findViewById(R.id.label)).getText().toString());
        // Scrolled to its end, the home list's last row stands clear of the floating bar.
        RecyclerView rows = main.getSupportFragmentManager().findFragmentByTag("home").requireView().findViewById(R.id.rv_list_category);
        // The rows come from the server asynchronously; await keeps idling the looper until more
        // than three are bound, so the scroll below has a list to move.
        assertTrue("the home rows never arrived", SignedInBackend.await(() -> rows.getAdapter().getItemCount() > 3));
        // 100000 px overshoots any list length, so the RecyclerView stops at its end.
        rows.scrollBy(0, 100_000);
        shadowOf(Looper.getMainLooper()).idle();
        // Both values are window coordinates: the last attached child's bottom may not pass the
        // bar's top, which holds only if the list leaves room for the bar under its end.
        assertTrue("the home list's end runs under the nav bar", bottom(rows.getChildAt(rows.getChildCount() - 1)) <= top(bar));
        // A tap on the movies item opens the archive tab and shows its label.
        bar.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("archive").isVisible());
        assertTrue(SignedInBackend.onScreen(bar.getChildAt(2).findViewById(R.id.label)));
        assertFalse(SignedInBackend.onScreen(bar.getChildAt(0).findViewById(R.id.label)));

        // The archive's grid: three poster cards side by side in its first row, each with its title on screen.
        RecyclerView grid = main.getSupportFragmentManager().findFragmentByTag("archive").requireView().findViewById(R.id.grid_view);
        // Waits for an adapter with at least three items and for three laid-out children, since
        // getChildAt below reads attached views.
        assertTrue("no cards arrived", SignedInBackend.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() >= 3
                && grid.getChildCount() >= 3));
        View first = grid.getChildAt(0), third = grid.getChildAt(2);
        // Equal tops for the first and third child put them in one row, so the grid has at least
        // three columns at this width.
        assertEquals(first.getTop(), third.getTop());
        for (int i = 0; i < 3; i++) {
            assertTrue("card " + i + " is not on screen", SignedInBackend.onScreen(grid.getChildAt(i).findViewById(R.id.titleText)));
        }
    }

    /**
     * Y of the view's top edge in its window; getLocationInWindow fills at with x, then y.
     */
    public static int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    /**
     * Window y of the bottom edge: a view at y 500 with height 120 gives 620.
     */
    public static int bottom(View view) {
        return top(view) + view.getHeight();
    }
}
