/*
 * Opens the details of movie 101 and asks its gallery row for the image at position 1. The
 * activity that starts is then opened as GalleryActivity. The test checks that the pager starts on
 * that image, fills the window and swipes. It also checks that the save and close buttons are
 * labelled, and that close finishes the gallery.
 */
package com.zenledor.android.feature.details.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.viewpager2.widget.ViewPager2;
import com.zenledor.android.DetailsActivity;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.R;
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
public class GalleryActivityTest {

    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void theDetailsGalleryOpensOnTheTappedImageAndSwipes() throws Exception {
        // The details screen is built directly with the "vType" and "id" extras that the routes
        // set.
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                        .putExtra("vType", "movie").putExtra("id", "101")).setup().get();
        // The gallery row hands the tapped position to onRatingSelected once the page is loaded.
        AtomicReference<Intent> next = new AtomicReference<>();
        // Until the page has loaded, the call starts nothing, so the call is repeated inside the
        // poll until an activity is started, for up to 15 seconds.
        assertTrue(SignedInBackend.await(() -> {
            details.onRatingSelected(1);
            next.set(shadowOf(details).getNextStartedActivity());
            return next.get() != null;
        }, 15_000));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, next.get()).setup().get();
        ViewPager2 pager = gallery.findViewById(R.id.gallery_pager);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(1, pager.getCurrentItem());
        // The pager fills the screen, so the image shows; save and close say what they do.
        SignedInBackend.await(() -> false, 300);
        // Matching the window's decor view height shows the pager is laid out to fill the screen
        // and not collapsed.
        assertEquals(gallery.getWindow().getDecorView().getHeight(), pager.getHeight());
        android.widget.TextView save = gallery.findViewById(R.id.gallery_download);
        android.widget.TextView close = gallery.findViewById(R.id.gallery_close);
        assertEquals(gallery.getString(R.string.gallery_save), save.getText().toString());
        assertEquals(gallery.getString(R.string.close), close.getText().toString());
        assertTrue(SignedInBackend.onScreen(close));
        // Setting the page without smooth scrolling makes it change at once, so the short wait
        // that follows is enough.
        pager.setCurrentItem(0, false);
        SignedInBackend.await(() -> false, 200);
        assertEquals(0, pager.getCurrentItem());
        close.performClick();
        assertTrue("close did not close the gallery", gallery.isFinishing());
    }
}
