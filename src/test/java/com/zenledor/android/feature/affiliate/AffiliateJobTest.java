package com.zenledor.android.feature.affiliate;

import static com.zenledor.android.SignedInBackend.await;
import static com.zenledor.android.SignedInBackend.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.zenledor.android.R;
import com.zenledor.android.SignedInBackend;
import app.util.TextFormatter;
import androidx.recyclerview.widget.RecyclerView;
import com.zenledor.android.network.apis.ProfileApi;
import com.zenledor.android.network.apis.SignUpApi;
import container.AppContainer;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The affiliate programme of the demo account: join, dashboard, invite link shared. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AffiliateJobTest {

    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void joiningShowsTheDashboardAndSharesTheInviteLink() throws Exception {
        AffiliateActivity screen = Robolectric.buildActivity(AffiliateActivity.class).setup().get();
        View landing = screen.findViewById(R.id.landing_view);
        // Loading is asynchronous, so await polls the condition until it holds or its timeout
        // passes.
        assertTrue("no landing page", await(() -> landing.getVisibility() == View.VISIBLE));
        // The landing page: its join button says so, and no retry shows while the page loaded.
        assertTrue(onScreen(screen.findViewById(R.id.landing_apply_button)));
        assertEquals(screen.getString(R.string.affiliate_landing_apply),
                ((TextView) screen.findViewById(R.id.landing_apply_button)).getText().toString());
        // isShown also accounts for hidden parents, so a retry button inside a hidden error view
        // counts as not shown.
        assertFalse(screen.findViewById(R.id.error_retry_button).isShown());

        screen.findViewById(R.id.landing_apply_button).performClick();
        View dashboard = screen.findViewById(R.id.dashboard_view);
        assertTrue("joining never showed the dashboard", await(() -> dashboard.getVisibility() == View.VISIBLE));
        View referral = screen.findViewById(R.id.link_referral);
        String link = ((TextView) referral.findViewById(R.id.link_value)).getText().toString();
        assertTrue(link, link.endsWith("r/REF1"));

        assertEquals(screen.getString(R.string.affiliate_copy_link), ((TextView) referral.findViewById(R.id.link_copy_button)).getText().toString());
        assertEquals(screen.getString(R.string.affiliate_share_link), ((TextView) referral.findViewById(R.id.link_share_button)).getText().toString());
        referral.findViewById(R.id.link_share_button).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT; its text must carry the same
        // link shown on screen.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }

    @Test
    public void theProfileOffersTheProgramAndTheInvitesVisitsSignUpsAndPurchasesAreCounted() throws Exception {
        ProfileApi profile = AppContainer.getInstance().getApiClientFactory().createApi(ProfileApi.class);
        // The summary is asked before joining, so affiliateLive must already be true for an
        // account that is not yet a member.
        assertTrue("the profile hid the program from a non-member", profile.summary().execute().body().affiliateLive());
        // Joining on the server side returns the referral code that the visit and the sign-up
        // below use.
        String code = backend.server.joinAffiliate("demo");

        // A friend opens the invite link, signs up with its code and buys a month.
        HttpURLConnection visit = (HttpURLConnection) new URL(backend.server.baseUrl() + "r/" + code).openConnection();
        // The plain HTTP request to "r/<code>" is what the dashboard later counts as a click.
        assertEquals(200, visit.getResponseCode());
        visit.disconnect();
        assertTrue(AppContainer.getInstance().getApiClientFactory().createApi(SignUpApi.class)
                .signUp("friend", "09121112233", "secret12", "phone", code).execute().isSuccessful());
        backend.server.setPaid("friend", 30);

        AffiliateActivity screen = Robolectric.buildActivity(AffiliateActivity.class).setup().get();
        View dashboard = screen.findViewById(R.id.dashboard_view);
        assertTrue(await(() -> dashboard.getVisibility() == View.VISIBLE));
        // Stats are displayed through TextFormatter, so the expected value is formatted the same
        // way instead of compared with "1".
        String one = TextFormatter.format(1);
        assertEquals(one, stat(screen, R.id.stat_clicks));
        assertEquals(one, stat(screen, R.id.stat_referred));
        assertEquals(one, stat(screen, R.id.stat_purchases));
        RecyclerView history = screen.findViewById(R.id.history_list);
        // The paid purchase should produce exactly one commission entry in the history list.
        assertTrue("the commission was not listed", await(() -> history.getAdapter().getItemCount() == 1));
    }

    /**
     * Fails unless the stat card is visible on screen, then returns the text of its inner
     * stat_value view.
     */
    private static String stat(AffiliateActivity screen, int id) {
        View stat = screen.findViewById(id);
        assertTrue(onScreen(stat));
        return ((TextView) stat.findViewById(R.id.stat_value)).getText().toString();
    }
}
