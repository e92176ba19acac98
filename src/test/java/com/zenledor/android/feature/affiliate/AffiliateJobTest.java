package com.zenledor.android.feature.affiliate;

import static com.zenledor.android.SignedInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.zenledor.android.R;
import com.zenledor.android.SignedInBackend;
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
        assertTrue("no landing page", await(() -> landing.getVisibility() == View.VISIBLE));

        screen.findViewById(R.id.landing_apply_button).performClick();
        View dashboard = screen.findViewById(R.id.dashboard_view);
        assertTrue("joining never showed the dashboard", await(() -> dashboard.getVisibility() == View.VISIBLE));
        View referral = screen.findViewById(R.id.link_referral);
        String link = ((TextView) referral.findViewById(R.id.link_value)).getText().toString();
        assertTrue(link, link.endsWith("r/REF1"));

        referral.findViewById(R.id.link_share_button).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }
}
