/*
 * Checks the purchase history screen after a purchase made through the API client directly. The
 * paymentLink call registers a checkout with the server, and setPaid settles it. PurchasesActivity
 * is built only after that, so its first load already includes the purchase. The test scans the
 * list's attached children for the purchase card, then compares its title, discounted price, dates
 * and status with strings built from the same resources and formatters the screen uses.
 */
package com.zenledor.android.feature.purchases;

import static com.zenledor.android.SignedInBackend.await;
import static com.zenledor.android.SignedInBackend.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.util.PersianDate;
import app.util.TextFormatter;
import com.zenledor.android.R;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.network.apis.PlansApi;
import container.AppContainer;
import java.util.TimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Purchase history of the demo account; only the test's own call gives it a purchase. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PurchasesJobTest {

    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void theCheckedOutPlanIsListedWithItsPriceAndDatesUnderTheStatusRow() throws Exception {
        // The checkout the plans screen opens for the three-month plan with a discount code; then the payment goes through.
        AppContainer.getInstance().getApiClientFactory().createApi(PlansApi.class)
                .paymentLink(2, 0, "WELCOME10", "abc123").execute();
        // Settling happens before the screen is built, so the test never needs the list to
        // refresh.
        backend.server.setPaid("demo", 90);

        // Navigator.openPurchases starts the screen with a plain intent.
        PurchasesActivity screen = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.content);
        // The cast assumes the list's adapter is a PurchasesAdapter; isPurchaseItem tells purchase
        // cards apart from the status row and any other rows.
        PurchasesAdapter adapter = (PurchasesAdapter) list.getAdapter();
        View[] card = new View[1];
        // Only attached children are checked, so the card must be laid out inside the list's
        // visible area; if several children match, the last one wins.
        assertTrue("the purchase never showed", await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (adapter.isPurchaseItem(list.getChildAdapterPosition(list.getChildAt(i)))) card[0] = list.getChildAt(i);
            }
            return card[0] != null;
        }));
        assertTrue(onScreen(card[0]));
        assertEquals("سه‌ماهه", text(card[0], R.id.purchase_title_text));
        // 249,000 less the code's 10%.
        assertTrue(text(card[0], R.id.purchase_price_text),
                text(card[0], R.id.purchase_price_text).startsWith(screen.getString(R.string.card_price, TextFormatter.formatPrice(224_100))));
        // The expected dates are built from the current time in the Asia/Tehran zone, so the test
        // assumes the screen uses that zone and that the purchase falls on today.
        PersianDate today = PersianDate.fromMillis(System.currentTimeMillis(), TimeZone.getTimeZone("Asia/Tehran"));
        assertEquals(screen.getString(R.string.bought_at, today.formatFull()), text(card[0], R.id.purchase_bought_at_text));
        // The start date is compared as month and day only, and is expected to be the same day as
        // the purchase.
        assertEquals(today.formatMonthDay(), text(card[0], R.id.purchase_start_text));
        // A paid, current purchase is labelled active.
        assertEquals(screen.getString(R.string.purchase_active), text(card[0], R.id.purchase_status_label));
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
