package com.zenledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void tabsSwitchAndBackLeadsToTheExitSheet() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("home") instanceof HomeFragment);
        // The home tab's rows take the screen (the TV's focused-card hero stays hidden on a phone).
        android.view.View home = main.getSupportFragmentManager().findFragmentByTag("home").requireView();
        assertTrue(SignedInBackend.onScreen(home.findViewById(R.id.rv_list_category)));
        assertEquals(android.view.View.GONE, home.findViewById(R.id.home_tv_hero).getVisibility());
        main.navigateTo("genres");
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("genres") instanceof GenresFragment);
        main.navigateTo("archive");
        Fragment archive = main.getSupportFragmentManager().findFragmentByTag("archive");
        assertTrue(archive instanceof BrowseFragment && archive.isVisible());
        // The tab's header search opens the search screen.
        archive.requireView().findViewById(R.id.mainHeaderSearch).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onBackPressed();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("genres").isVisible());
        main.onBackPressed();
        main.onBackPressed();
        assertNotNull("back on the first tab asks before leaving", ShadowDialog.getLatestDialog());
        assertEquals(false, main.isFinishing());
    }
}
