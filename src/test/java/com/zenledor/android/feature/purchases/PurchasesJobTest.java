package com.zenledor.android.feature.purchases;

import static com.zenledor.android.SignedInBackend.await;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;
import com.zenledor.android.R;
import com.zenledor.android.SignedInBackend;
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
    public void purchasesAreListedUnderTheStatusRow() throws Exception {
        backend.server.setPaid("demo", 30);
        // Navigator.openPurchases starts the screen with a plain intent.
        PurchasesActivity screen = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.content);
        PurchasesAdapter adapter = (PurchasesAdapter) list.getAdapter();
        assertTrue("the purchase never showed", await(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) if (adapter.isPurchaseItem(i)) return true;
            return false;
        }));
    }
}
