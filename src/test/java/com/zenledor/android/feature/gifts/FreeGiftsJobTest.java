package com.zenledor.android.feature.gifts;

import static com.zenledor.android.SignedInBackend.await;
import static com.zenledor.android.SignedInBackend.latestToast;
import static com.zenledor.android.SignedInBackend.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import com.zenledor.android.R;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.SplashScreenActivity;
import android.widget.TextView;
import com.zenledor.android.network.apis.ProfileApi;
import container.AppContainer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Free gifts: an offer opens its page, then the reward is asked for; the stand-in grants none unless told. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FreeGiftsJobTest {

    /**
     * The tests reach backend.server through this rule to set a gift for the account.
     */
    @Rule public final SignedInBackend backend = new SignedInBackend();

    private static void takeOffer(FreeGiftsActivity screen) {
        // The second row is the offer whose page opens; both tests take this one.
        screen.findViewById(R.id.shelf_second_row).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.primaryButton).performClick();
    }

    @Test
    public void anOfferOpensItsPageAndTheRewardIsRefused() throws Exception {
        FreeGiftsActivity screen = Robolectric.buildActivity(FreeGiftsActivity.class).setup().get();
        // Each of the three offers is on screen with its own words.
        int[] rows = {R.id.shelf_first_row, R.id.shelf_second_row, R.id.shelf_third_row};
        int[] titles = {R.string.free_gift_instagram_title, R.string.free_gift_telegram_title, R.string.free_gift_share_title};
        // Row i is checked against title i, so order matters in both arrays.
        for (int i = 0; i < rows.length; i++) {
            assertTrue(onScreen(screen.findViewById(rows[i])));
            assertEquals(screen.getString(titles[i]),
                    ((TextView) screen.findViewById(rows[i]).findViewById(R.id.listRowTitle)).getText().toString());
        }
        takeOffer(screen);
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("https://t.me/"));
        // Polled because the reward answer arrives after the page has opened.
        assertTrue("the refusal was not shown", await(() -> "هدیه‌ای برای این حساب نیست.".equals(latestToast())));
    }

    @Test
    public void aGrantedRewardRestartsTheApp() throws Exception {
        ProfileApi profile = AppContainer.getInstance().getApiClientFactory().createApi(ProfileApi.class);
        // Before any gift the profile summary reports no free offer, so the grant below is what
        // turns it on.
        assertFalse("a free offer with no gift to give", profile.summary().execute().body().freeOffer());
        backend.server.setGift("demo", 3);
        // The profile's free-offer card shows while a gift waits.
        assertTrue(profile.summary().execute().body().freeOffer());
        FreeGiftsActivity screen = Robolectric.buildActivity(FreeGiftsActivity.class).setup().get();
        takeOffer(screen);
        // The first started activity is the offer's page; taking it off the queue leaves the
        // restart as the next one polled.
        shadowOf(screen).getNextStartedActivity();
        Intent[] next = new Intent[1];
        // Assigning inside the condition keeps the intent from the poll that succeeded.
        assertTrue("no restart", await(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null));
        assertEquals(SplashScreenActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
