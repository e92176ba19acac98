package com.zenledor.android.feature.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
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
        assertTrue("no results arrived", SignedInBackend.await(() -> grid(search) != null
                && grid(search).getAdapter() != null && grid(search).getAdapter().getItemCount() > 0, 15_000));
        SignedInBackend.await(() -> false, 300);
        assertEquals(1, grid(search).getAdapter().getItemCount());
    }

    @Test
    public void aQueryWithNoMatchShowsTheEmptyState() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("query", "zzzz");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        assertTrue("the empty state never showed", SignedInBackend.await(() -> {
            Fragment catalog = search.getSupportFragmentManager().findFragmentById(R.id.catalog_fragment);
            View state = catalog == null || catalog.getView() == null ? null : catalog.getView().findViewById(R.id.state_view);
            return state != null && state.getVisibility() == View.VISIBLE;
        }, 15_000));
        assertEquals(0, grid(search).getAdapter().getItemCount());
    }

    private static RecyclerView grid(SearchActivity search) {
        Fragment catalog = search.getSupportFragmentManager().findFragmentById(R.id.catalog_fragment);
        return catalog == null || catalog.getView() == null ? null : catalog.getView().findViewById(R.id.grid_view);
    }
}
