package com.zenledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.zenledor.android.feature.catalog.CatalogActivity;
import com.zenledor.android.feature.links.LinksActivity;
import com.zenledor.android.feature.plans.PlansActivity;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DetailsActivityTest {

    @Rule public final SignedInBackend backend = new SignedInBackend();

    static DetailsActivity open(String type, String id) throws Exception {
        // As Navigator.openDetails sends it from a poster.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("resume", false).putExtra("vType", type).putExtra("id", id);
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
    }

    @Test
    public void playOfANonFreeTitleAsksForAPlanAndAFreeOneGoesToItsLinks() throws Exception {
        // The stand-in account is unpaid: title 102 (access 1) needs a plan.
        DetailsActivity paid = open("movie", "102");
        assertTrue("the plans prompt never showed", SignedInBackend.await(() -> {
            if (ShadowDialog.getLatestDialog() == null) paid.onWatchlistClick();
            return ShadowDialog.getLatestDialog() != null;
        }, 15_000));
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_confirm_bt_confirm).performClick();
        SignedInBackend.await(() -> false, 300);
        assertEquals(PlansActivity.class.getName(), shadowOf(paid).getNextStartedActivity().getComponent().getClassName());

        // Title 101 is free (access 0): play goes on to its links.
        DetailsActivity free = open("movie", "101");
        assertTrue("the links never opened", SignedInBackend.await(() -> {
            free.onWatchlistClick();
            Intent next = shadowOf(free).getNextStartedActivity();
            return next != null && LinksActivity.class.getName().equals(next.getComponent().getClassName());
        }, 15_000));
    }

    @Test
    public void aCastMemberOpensTheCatalogFilteredByThatPerson() throws Exception {
        DetailsActivity details = open("movie", "102");
        // The cast row hands the tapped member on: John Carter (2) acts in 102, 103 and 201.
        details.onCastMemberClick(new app.details2.ItemDetails.CastMember(2, "John Carter",
                app.details2.ItemDetails.CastMember.Role.ACTOR));
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), next.getComponent().getClassName());
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, next).setup().get();
        RecyclerView grid = catalog.findViewById(R.id.grid_view);
        assertTrue(SignedInBackend.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0, 15_000));
        SignedInBackend.await(() -> false, 300);
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    @Test
    public void aLikeIsRecordedShareSendsTheLinkAndTheTrailerOpensInTheWebPage() throws Exception {
        DetailsActivity details = open("movie", "102");
        assertTrue("the feedback row never showed", SignedInBackend.await(() -> details.findViewById(R.id.thumb_up) != null, 15_000));
        details.findViewById(R.id.thumb_up).performClick();
        SignedInBackend.await(() -> false, 1_000);
        // The stand-in keeps the like: the title opened afresh shows it.
        DetailsActivity again = open("movie", "102");
        assertTrue("the like was not kept", SignedInBackend.await(() -> {
            View up = again.findViewById(R.id.thumb_up);
            return up != null && up.isSelected();
        }, 15_000));

        again.findViewById(R.id.header_share_icon).performClick();
        Intent send = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("/share/movie/102.html"));

        again.findViewById(R.id.trailer_button).performClick();
        Intent web = shadowOf(again).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(backend.server.baseUrl() + "web/trailer/102", web.getStringExtra("url"));
    }
}
