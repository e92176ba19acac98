package com.zenledor.android.feature.series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.zenledor.android.DetailsActivity;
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
        AtomicReference<Intent> next = new AtomicReference<>();
        assertTrue("the details never opened the season", SignedInBackend.await(() -> {
            details.onRetryClick(); // the seasons row calls this to open the episode list
            next.set(shadowOf(details).getNextStartedActivity());
            return next.get() != null;
        }, 15_000));
        assertEquals(EpisodesActivity.class.getName(), next.get().getComponent().getClassName());
        EpisodesActivity episodes = Robolectric.buildActivity(EpisodesActivity.class, next.get()).setup().get();
        RecyclerView list = findList(episodes.getWindow().getDecorView());
        // Season 2021 of title 202 has three episodes in the stand-in.
        assertTrue("no episodes arrived", SignedInBackend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 15_000));
    }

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
