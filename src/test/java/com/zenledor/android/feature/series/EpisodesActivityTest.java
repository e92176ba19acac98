/*
 * Checks the path from a series' details to its episode list, in Robolectric on a small phone
 * screen. The test opens the details of series 202 and asks for the episode list until an activity
 * start is recorded. It then launches EpisodesActivity from that exact intent. It waits for three
 * episodes, then checks that the toolbar sits above the list, that all three cards are on screen
 * and what the download footer says. Finally, tapping the first card must start LinksActivity.
 */
package com.zenledor.android.feature.series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.zenledor.android.DetailsActivity;
import com.zenledor.android.R;
import com.zenledor.android.SignedInBackend;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EpisodesActivityTest {

    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void aSeasonOfTheDetailsListsItsEpisodes() throws Exception {
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                        .putExtra("vType", "series").putExtra("id", "202")).setup().get();
        // An AtomicReference lets the lambda passed to await store the captured intent for use
        // after the wait.
        AtomicReference<Intent> next = new AtomicReference<>();
        assertTrue("the details never opened the season", SignedInBackend.await(() -> {
            // getNextStartedActivity removes the intent it returns, so each poll sees only starts
            // since the previous one.
            details.onShowAllEpisodesClick(); // the seasons row calls this to open the episode list
            next.set(shadowOf(details).getNextStartedActivity());
            return next.get() != null;
        }, 15_000));
        assertEquals(EpisodesActivity.class.getName(), next.get().getComponent().getClassName());
        // Built from the captured intent, so the episode screen gets the same extras the details
        // screen sent.
        EpisodesActivity episodes = Robolectric.buildActivity(EpisodesActivity.class, next.get()).setup().get();
        // The list is found by searching the window's view tree for the first RecyclerView, not by
        // a view id.
        RecyclerView list = findList(episodes.getWindow().getDecorView());
        // Season 2021 of title 202 has three episodes in the stand-in.
        assertTrue("no episodes arrived", SignedInBackend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 15_000));
        // A 300 ms pause, so the cards are laid out before positions are read.
        SignedInBackend.await(() -> false, 300);
        // The toolbar heads the screen and the list below it shows all three cards at once.
        android.view.View toolbar = episodes.findViewById(R.id.downloads_toolbar);
        assertTrue(SignedInBackend.onScreen(toolbar));
        int[] toolbarAt = new int[2], listAt = new int[2];
        toolbar.getLocationOnScreen(toolbarAt);
        list.getLocationOnScreen(listAt);
        // Index 1 of each location is the y coordinate; the toolbar's bottom edge must not go
        // below the list's top.
        assertTrue("the toolbar is not on top", toolbarAt[1] + toolbar.getHeight() <= listAt[1]);
        // Three laid-out children means the three cards fit on the screen together, not just in
        // the adapter.
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) assertTrue("card " + i + " is off screen", SignedInBackend.onScreen(list.getChildAt(i)));
        android.widget.TextView download = episodes.findViewById(R.id.downloads_footer_text);
        assertEquals(episodes.getString(R.string.episodes_download_season), download.getText().toString());
        // A card opens the links of its episode.
        list.getChildAt(0).performClick();
        // The first card's click must start LinksActivity, read from the episode screen's own
        // queue of started activities.
        assertEquals(com.zenledor.android.feature.links.LinksActivity.class.getName(),
                shadowOf(episodes).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Searches depth-first in child order and returns the first RecyclerView found, without
     * looking inside it; returns null when the tree holds none.
     */
    private static RecyclerView findList(android.view.View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
