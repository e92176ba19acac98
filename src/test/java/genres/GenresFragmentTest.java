package genres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.zenledor.android.JobRunner;
import com.zenledor.android.MainActivity;
import com.zenledor.android.R;
import com.zenledor.android.feature.catalog.CatalogActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GenresFragmentTest {

    private BackendServer server;

    @Before public void setUp() throws Exception { server = JobRunner.startServer(); JobRunner.signIn(); }

    @After public void tearDown() { server.stop(); }

    @Test
    public void genresTabListsGenresAndATapOpensTheCatalogFiltered() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        main.navigateTo("genres");
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("genres").requireView().findViewById(R.id.genres_list);
        assertTrue("no genres arrived", JobRunner.await(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0, 15_000));
        list.getChildAt(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, app.browse.BundleCodec.readFilter(next.getExtras(), "filter").getGenres().size());
    }
}
