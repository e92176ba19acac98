package genres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.MainActivity;
import com.zenledor.android.R;
import com.zenledor.android.feature.catalog.CatalogActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GenresFragmentTest {

    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void genresTabListsGenresAndATapOpensTheCatalogFiltered() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        main.navigateTo("genres");
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("genres").requireView().findViewById(R.id.genres_list);
        assertTrue("no genres arrived", SignedInBackend.await(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0, 15_000));
        list.getChildAt(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, app.browse.BundleCodec.readFilter(next.getExtras(), "filter").getGenres().size());
    }
}
