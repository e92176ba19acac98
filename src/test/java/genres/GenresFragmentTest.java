package genres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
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
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GenresFragmentTest {

    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void genresTabListsGenresAfterARetryAndATapOpensTheCatalogFiltered() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        // The server is away when the tab opens: a labelled retry button shows.
        int port = backend.server.port();
        backend.server.stop();
        main.navigateTo("genres");
        View view = main.getSupportFragmentManager().findFragmentByTag("genres").requireView();
        TextView retry = view.findViewById(R.id.genres_retry);
        assertTrue("the retry button never showed", SignedInBackend.await(() -> SignedInBackend.onScreen(retry), 15_000));
        assertEquals(main.getString(R.string.retry), retry.getText().toString());

        // Back on the same address, the retry loads the genres.
        backend.server = new BackendServer(port).start();
        retry.performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.genres_progress).getVisibility());
        assertEquals(View.GONE, retry.getVisibility());
        RecyclerView list = view.findViewById(R.id.genres_list);
        assertTrue("no genres arrived", SignedInBackend.await(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0, 15_000));
        assertTrue(SignedInBackend.onScreen(list.getChildAt(0)));
        // Drama counts its titles of every type: 101, 102 and the series 201.
        assertEquals(main.getString(R.string.catalog_count_all, app.util.TextFormatter.formatNumber(3)),
                ((TextView) list.getChildAt(0).findViewById(R.id.subtitle)).getText().toString());
        list.getChildAt(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, app.browse.BundleCodec.readFilter(next.getExtras(), "filter").getGenres().size());
    }
}
