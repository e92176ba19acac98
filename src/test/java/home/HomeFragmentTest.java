/*
 * Robolectric tests of the home fragment in MainActivity, found by its "home" tag, against the
 * test backend. They cover posters opening details, stored rows showing while the server is down,
 * and long-press removal from continue-watching. They also cover the hero carousel's tap and
 * favourite heart, and the top-10 and genre tabs switching on their own. The outer rows list is
 * measured and laid out at 720 by 1280 before each search, so its child views exist. Helper
 * methods search those views by content description, by card view id, or for the first
 * RecyclerView.
 */
package home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.viewpager2.widget.ViewPager2;
import app.network.ApiCallback;
import com.zenledor.android.network.model.FavoriteModel;
import androidx.recyclerview.widget.RecyclerView;
import app.ui.common.FocusOverlay;
import app.watch.WatchSyncStore;
import com.zenledor.android.DetailsActivity;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.MainActivity;
import com.zenledor.android.R;
import container.AppContainer;
import org.junit.Rule;
import watch.StreamKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeFragmentTest {

    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void homeRowsLoadAndAPosterOpensItsDetails() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("home");
        RecyclerView rows = home.requireView().findViewById(R.id.rv_list_category);
        assertTrue("the home rows never arrived", SignedInBackend.await(() -> rows.getAdapter().getItemCount() > 0, 15_000));
        // Laid out once by hand so the row views exist before the loop reads them.
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 720, 1280);
        // The first poster row below the hero carousel and the shortcuts: a tap on a poster opens its details.
        Intent next = null;
        // Keeps tapping rows until a started intent carries an "id" extra; a start without an id
        // does not end the loop.
        for (int i = 0; i < rows.getChildCount() && (next == null || !next.hasExtra("id")); i++) {
            RecyclerView row = findRecycler(rows.getChildAt(i));
            // Skips rows with no list, the hero's pager, whose inner list is a ViewPager2 child,
            // and lists with no cards yet.
            if (row == null || row.getParent() instanceof androidx.viewpager2.widget.ViewPager2 || row.getChildCount() == 0) continue;
            row.getChildAt(0).performClick();
            // Each tap's intent replaces the last, so next holds the latest start.
            next = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull("no poster opened anything", next);
        assertEquals(DetailsActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getStringExtra("id"));
    }

    @Test
    public void theLastHomeRowsShowOnTheNextStartWhenTheServerIsDown() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        RecyclerView firstRows = ((HomeFragment) first.getSupportFragmentManager().findFragmentByTag("home")).requireView().findViewById(R.id.rv_list_category);
        assertTrue("the home rows never arrived", SignedInBackend.await(() -> firstRows.getAdapter().getItemCount() > 0, 15_000));
        // Offline, the next start shows the stored home rows.
        backend.server.stop();
        // The server is already stopped, so this start can only show rows stored by the first
        // activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        RecyclerView rows = ((HomeFragment) main.getSupportFragmentManager().findFragmentByTag("home")).requireView().findViewById(R.id.rv_list_category);
        assertTrue("the stored home rows did not show", SignedInBackend.await(() -> rows.getAdapter().getItemCount() > 0, 15_000));
    }

    @Test
    public void longPressOnAContinueWatchingPosterRemovesItFromTheRow() throws Exception {
        // Progress as the player stores it; the home row shows it and a long press offers to remove it.
        AppContainer.getInstance().getWatchSyncStore().saveProgress(new StreamKey("movie", "101", 0),
                new WatchSyncStore.ProgressRecord("Journey North", null, null, null, 0, 0, 0, 0), 600_000, 5_400_000);
        // The saved record's title, Journey North, is what the poster's content description is
        // matched against below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("home");
        RecyclerView rows = home.requireView().findViewById(R.id.rv_list_category);
        // laidOut is applied on each poll, so rows bound after the data arrives are searched too.
        assertTrue("the continue-watching poster never showed", SignedInBackend.await(() -> findDescribed(laidOut(rows), "Journey North") != null, 15_000));
        // Baseline count taken before the sheet opens, so a listener left behind after back shows
        // as a difference.
        int focusListeners = focusListenerCount(main);
        assertTrue(findDescribed(rows, "Journey North").performLongClick());
        // Back closes the action sheet and stays on the home tab.
        main.onBackPressed();
        // Back must close the overlay sheet, leave the window's focus listeners as they were and
        // open no dialog.
        assertNull("back left the action sheet open", FocusOverlay.getCurrent());
        assertEquals("the closed sheet still listens to the window's focus", focusListeners, focusListenerCount(main));
        assertNull("back went past the action sheet", org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertTrue(findDescribed(rows, "Journey North").performLongClick());
        // Taps the remove button, which Taps.tap is also given the expected remove label for.
        com.zenledor.android.Taps.tap(FocusOverlay.getCurrent().getContentView().findViewById(R.id.btn_remove), main.getString(R.string.media_action_remove));
        // Waits until no view in the laid-out rows carries the removed title.
        assertTrue("the poster stayed in the row", SignedInBackend.await(() -> findDescribed(laidOut(rows), "Journey North") == null, 15_000));
    }

    @Test
    public void theHeroCarouselShowsTheHomeSlidesATapOpensDetailsAndTheHeartAddsAFavourite() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("home");
        RecyclerView rows = home.requireView().findViewById(R.id.rv_list_category);
        // The home answer's hero holds the slides 102, 201 and 104; the first is bound below the pager.
        assertTrue("the hero carousel never showed", SignedInBackend.await(() -> {
            // Waits until the hero's pager holds all three slides.
            View hero = laidOut(rows).findViewById(R.id.hero_pager);
            return hero != null && ((ViewPager2) hero).getAdapter().getItemCount() == 3;
        }, 15_000));
        // The pager's parent is the hero container, which holds the title and the favourite heart
        // as well.
        View hero = (View) rows.findViewById(R.id.hero_pager).getParent();
        assertEquals("آخرین نگهبان", ((TextView) hero.findViewById(R.id.hero_title)).getText().toString());
        // A ViewPager2's first child is its internal RecyclerView, so the view for slide 0 can be
        // taken from it.
        RecyclerView pages = (RecyclerView) ((ViewPager2) hero.findViewById(R.id.hero_pager)).getChildAt(0);
        pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.carousel_thumb).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("102", next.getStringExtra("id"));

        // The heart adds the slide's title to the favourites; the server keeps it.
        ImageView heart = hero.findViewById(R.id.hero_favorite);
        // Once favourited, the heart's content description changes to the remove label, which is
        // what the wait looks for.
        String remove = main.getString(R.string.item_favorite_remove);
        heart.performClick();
        assertTrue("the heart did not turn on", SignedInBackend.await(() -> remove.contentEquals(heart.getContentDescription()), 15_000));
        Object[] verified = new Object[1];
        // Asks the server about title 102 directly, so the check does not rely on the heart's own
        // state.
        AppContainer.getInstance().getFavoritesFolderRepository().verifyFavoriteList("102", new ApiCallback() {
            @Override public void onSuccess(Object model) { verified[0] = ((FavoriteModel) model).getStatus(); }
        });
        // Uses await's default timeout.
        assertTrue(SignedInBackend.await(() -> verified[0] != null));
        assertEquals("success", verified[0]);
    }

    @Test
    public void theTop10TabsSwitchTheTop10RowAndTheGenreTabsTheGenreRow() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("home");
        RecyclerView rows = home.requireView().findViewById(R.id.rv_list_category);
        assertTrue("the home rows never arrived", SignedInBackend.await(() -> rows.getAdapter().getItemCount() > 0, 15_000));
        String movies = main.getString(R.string.genres_movies);
        String series = main.getString(R.string.genres_series);

        // The top-10 row: its tabs read movies and series; the series tab ranks the two series (it crashed).
        View top10 = sectionWith(rows, R.id.rankOutline);
        // The top-10 row is the section whose cards contain a rankOutline view.
        TextView top10Series = top10.findViewById(R.id.tabSeries);
        assertEquals(movies, ((TextView) top10.findViewById(R.id.tabMovie)).getText().toString());
        assertEquals(series, top10Series.getText().toString());
        assertTrue(SignedInBackend.onScreen(top10Series));
        top10Series.performClick();
        // The section is looked up again on each poll, since rebinding after the switch can
        // replace its views.
        assertTrue("the top-10 row did not switch to series", SignedInBackend.await(() -> {
            RecyclerView row = sectionWith(rows, R.id.rankOutline).findViewById(R.id.row_list);
            // Both items must be laid out, and their descriptions must be the two expected series
            // titles in either order.
            return row.getAdapter().getItemCount() == 2 && row.getChildCount() == 2
                    && java.util.Arrays.asList("شهر مه", "کلاس خنده").containsAll(java.util.Arrays.asList(
                            String.valueOf(row.getChildAt(0).getContentDescription()),
                            String.valueOf(row.getChildAt(1).getContentDescription())));
        }, 15_000));
        assertTrue(sectionWith(rows, R.id.rankOutline).findViewById(R.id.tabSeries).isSelected());
        // The genre row kept its movie counts.
        View genres = sectionWith(rows, R.id.genreCount);
        // Formatting the count string with an empty argument and trimming leaves only its fixed
        // wording, so endsWith checks the unit whatever the number is.
        assertTrue(((TextView) genres.findViewById(R.id.genreCount)).getText().toString()
                .endsWith(main.getString(R.string.home_genre_count_movies, "").trim()));

        // The genre row's series tab counts each genre's series; the top-10 row stays on series.
        genres.findViewById(R.id.tabSeries).performClick();
        // The same trick gives the series wording the genre count must end with after the switch.
        String seriesWord = main.getString(R.string.home_genre_count_series, "").trim();
        assertTrue("the genre row did not switch to series", SignedInBackend.await(() -> {
            TextView count = sectionWith(rows, R.id.genreCount).findViewById(R.id.genreCount);
            return count.getText().toString().endsWith(seriesWord);
        }, 15_000));
        assertTrue(sectionWith(rows, R.id.genreCount).findViewById(R.id.tabSeries).isSelected());
        // The top-10 row still holds two items, so switching the genre tab did not reset it.
        assertEquals(2, ((RecyclerView) sectionWith(rows, R.id.rankOutline).findViewById(R.id.row_list)).getAdapter().getItemCount());
    }

    /** The home row (its whole item view) whose cards hold a view with this id, scrolled onto the screen. */
    /** The global focus listeners on the window's view tree (ViewTreeObserver keeps them private). */
    private static int focusListenerCount(MainActivity main) throws Exception {
        // Reads the private list by reflection; setAccessible is needed because the field is not
        // public.
        java.lang.reflect.Field field = android.view.ViewTreeObserver.class.getDeclaredField("mOnGlobalFocusListeners");
        field.setAccessible(true);
        java.util.List<?> listeners = (java.util.List<?>) field.get(main.getWindow().getDecorView().getViewTreeObserver());
        // A null list means no listener has been added, counted as 0.
        return listeners == null ? 0 : listeners.size();
    }

    /**
     * Scrolls to each adapter position in turn, lays out and checks whether that row holds
     * cardViewId. A match is scrolled up by its top so it sits at the top of the screen, then laid
     * out again. Throws with the resource entry name when no row matches.
     */
    private static View sectionWith(RecyclerView rows, int cardViewId) {
        for (int position = 0; position < rows.getAdapter().getItemCount(); position++) {
            rows.scrollToPosition(position);
            laidOut(rows);
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
            if (holder != null && holder.itemView.findViewById(cardViewId) != null) {
                rows.scrollBy(0, holder.itemView.getTop());
                laidOut(rows);
                return holder.itemView;
            }
        }
        throw new AssertionError("no home row with " + rows.getResources().getResourceEntryName(cardViewId));
    }

    /**
     * Returns rows itself, so calls can be chained into a search.
     */
    private static View laidOut(RecyclerView rows) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 720, 1280);
        return rows;
    }

    private static View findDescribed(View view, String description) {
        // String.valueOf turns a missing description into "null", so views without one never match
        // a real title.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findDescribed(group.getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns the first RecyclerView in depth-first order without searching inside it, or null
     * when the tree holds none.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecycler(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
