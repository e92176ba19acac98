/*
 * Exercises the plans screen under Robolectric, with the SignedInBackend rule supplying a
 * signed-in demo account and a server whose answers a test can change. The first test checks the
 * plan list, the coupon box and checkout. It then simulates the return from the browser by pausing
 * and resuming the activity, and expects the purchase to stay pending. The second test marks the
 * account paid before resuming, so it expects the paid dialog, the screen to finish and the
 * pending purchase to be cleared. The third sends return links straight to PaymentReturnActivity
 * and expects only the stored, unexpired key, with the exact scheme and host, to be passed to the
 * splash screen.
 */
package com.zenledor.android.feature.plans;

import static com.zenledor.android.SignedInBackend.await;
import static com.zenledor.android.SignedInBackend.latestToast;
import static com.zenledor.android.SignedInBackend.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.deeplink.Destination;
import com.zenledor.android.R;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.SplashScreenActivity;
import com.zenledor.android.network.model.plans.PendingPurchase;
import container.AppContainer;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Plans, checkout and the payment return, signed in as the demo account against the unpaid stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlansJobTest {

    /**
     * The rule is a public field so JUnit can wrap each test with it; its server field is how a
     * test changes what the backend reports.
     */
    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void checkoutOpensThePaymentPageAndTheReturnStaysUnpaid() throws Exception {
        // setup() drives create, start and resume, so the screen is live and has begun loading
        // before the first assertion.
        ActivityController<PlansActivity> screen = Robolectric.buildActivity(PlansActivity.class,
                PlansActivity.createIntent(RuntimeEnvironment.getApplication(), Destination.home())).setup();
        PlansActivity activity = screen.get();
        RecyclerView plans = activity.findViewById(R.id.plans_list);
        // await polls the condition while the app's work runs and returns false if it never holds;
        // the list loads asynchronously, so the adapter starts empty.
        assertTrue("no plans listed", await(() -> plans.getAdapter().getItemCount() > 0));
        // Every plan of the data set is on screen whole; the controls say what they do; no add-on, no add-on switch.
        assertEquals(3, plans.getChildCount());
        // Each attached child must be fully visible in the 640dp-tall window, so with three
        // children the whole data set fits without scrolling.
        for (int i = 0; i < plans.getChildCount(); i++) assertTrue("plan " + i + " is cut", wholeOnScreen(plans.getChildAt(i)));
        assertEquals(activity.getString(R.string.plans_buy), label(activity, R.id.plans_buy));
        assertEquals(activity.getString(R.string.plans_have_coupon), label(activity, R.id.coupon_check));
        assertEquals(activity.getString(R.string.retry), label(activity, R.id.plans_retry));
        // isShown is false when the view or any ancestor is hidden, so the switch may exist in the
        // layout but must not be visible.
        assertFalse(activity.findViewById(R.id.plans_addon_switch).isShown());
        activity.findViewById(R.id.coupon_check).performClick();
        // The code box appears only after the check is ticked, and both the field and the apply
        // button must be visible.
        assertTrue("no code box", await(() -> onScreen(activity.findViewById(R.id.coupon_input)) && onScreen(activity.findViewById(R.id.coupon_apply))));
        assertEquals(activity.getString(R.string.action_apply), label(activity, R.id.coupon_apply));
        assertEquals(activity.getString(R.string.clear), label(activity, R.id.coupon_clear));

        ((EditText) activity.findViewById(R.id.coupon_input)).setText("WRONGCODE");
        activity.findViewById(R.id.coupon_apply).performClick();
        // The refusal comes as a toast with this exact text; latestToast reads only the most
        // recent toast, so an earlier one cannot satisfy the check.
        assertTrue("a wrong code was not refused", await(() -> "کد تخفیف معتبر نیست.".equals(latestToast())));

        activity.findViewById(R.id.plans_buy).performClick();
        // A one-element array lets the lambda store the started intent, because a lambda can only
        // capture effectively final locals.
        Intent[] browser = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is captured here
        // instead of being asked for again.
        assertTrue("no payment page opened", await(() -> (browser[0] = shadowOf(activity).getNextStartedActivity()) != null));
        // Checkout has saved a pending purchase before opening the browser, and its returnKey must
        // be the last path segment of the payment URL.
        PendingPurchase pending = AppContainer.getInstance().getCleanupController().get();
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        assertTrue(browser[0].getDataString().endsWith("pay/" + pending.returnKey));

        // Back from the browser: the status is polled three times, and the stand-in says unpaid.
        screen.pause().resume();
        TextView status = activity.findViewById(R.id.plans_status_text);
        // Runs up to 40 rounds, each a short real sleep followed by one second of virtual
        // main-looper time, so both timed polls and background replies get to run; it stops early
        // once the pending text shows.
        for (int i = 0; i < 40 && !activity.getString(R.string.plans_payment_pending).contentEquals(status.getText()); i++) {
            await(() -> true);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(activity.getString(R.string.plans_payment_pending), status.getText().toString());
        // An unpaid answer must leave the pending purchase stored, so a later return can still
        // settle it.
        assertNotNull("the pending purchase was dropped", AppContainer.getInstance().getCleanupController().get());
    }

    @Test
    public void aPaymentTheServerConfirmsShowsThePaidDialogAndLeaves() throws Exception {
        ActivityController<PlansActivity> screen = Robolectric.buildActivity(PlansActivity.class,
                PlansActivity.createIntent(RuntimeEnvironment.getApplication(), Destination.home())).setup();
        PlansActivity activity = screen.get();
        RecyclerView plans = activity.findViewById(R.id.plans_list);
        assertTrue(await(() -> plans.getAdapter().getItemCount() > 0));
        activity.findViewById(R.id.plans_buy).performClick();
        assertTrue(await(() -> shadowOf(activity).getNextStartedActivity() != null));

        // The account is marked paid before the resume, so the status poll after the return gets a
        // paid answer.
        backend.server.setPaid("demo", 30);
        screen.pause().resume();
        // The paid dialog is recognised by its continue button, so any other dialog that happens
        // to be latest does not pass.
        assertTrue("no paid dialog", await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.payment_continue) != null));
        assertEquals(activity.getString(R.string.plans_paid_continue),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.payment_continue)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.payment_continue).performClick();
        // Continue closes the screen; the method reference is polled like any other condition.
        assertTrue(await(activity::isFinishing));
        // Settling the payment removes the pending purchase from the cleanup controller.
        assertNull("the settled purchase stayed pending", AppContainer.getInstance().getCleanupController().get());
    }

    @Test
    public void returnLinkWithTheStoredKeyGoesOnAndAnyOtherIsRefused() {
        // A fresh purchase with key abc123 is stored; each link below differs from a valid return
        // in exactly one part: the key, the key's characters, an empty key, the scheme or the
        // host.
        AppContainer.getInstance().getCleanupController().save(
                new PendingPurchase("abc123", 1, Destination.home().toJson(), System.currentTimeMillis()));
        for (String link : new String[]{"zenledor://return?key=abc124", "zenledor://return?key=abc-123",
                "zenledor://return?key=", "https://return?key=abc123", "zenledor://other?key=abc123"}) {
            PaymentReturnActivity refused = Robolectric.buildActivity(PaymentReturnActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
            // A refused link starts nothing, and the return activity finishes itself at once.
            assertNull(link, shadowOf(refused).getNextStartedActivity());
            assertTrue(refused.isFinishing());
        }
        // A day after checkout the stored purchase's own key no longer matches.
        AppContainer.getInstance().getCleanupController().save(new PendingPurchase("old123", 1,
                Destination.home().toJson(), System.currentTimeMillis() - 25 * 3600_000L));
        // The stored purchase is 25 × 3,600,000 ms, which is 25 hours, old, so it is past a day
        // and even its own key is refused.
        PaymentReturnActivity expired = Robolectric.buildActivity(PaymentReturnActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("zenledor://return?key=old123"))).setup().get();
        assertNull(shadowOf(expired).getNextStartedActivity());

        // Saving again replaces the expired purchase, so the final link can match.
        AppContainer.getInstance().getCleanupController().save(
                new PendingPurchase("abc123", 1, Destination.home().toJson(), System.currentTimeMillis()));
        // A cold process goes through the splash and its checks, which hand the key to the plans screen.
        PaymentReturnActivity accepted = Robolectric.buildActivity(PaymentReturnActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("zenledor://return?key=abc123"))).setup().get();
        Intent next = shadowOf(accepted).getNextStartedActivity();
        // An accepted return goes through the splash screen, not straight to the plans screen, and
        // carries the key in the payment_return_key extra.
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("abc123", next.getStringExtra("payment_return_key"));
    }

    /**
     * Reads a view's current text; the cast fails if the id names something other than a TextView.
     */
    private static String label(PlansActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Shown and inside the window with its whole height. */
    private static boolean wholeOnScreen(View view) {
        // getGlobalVisibleRect fills visible with the part of the view inside the window and
        // returns false if none is; a view clipped to 300 of its 400 pixels fails the height
        // equality.
        Rect visible = new Rect();
        return onScreen(view) && view.getGlobalVisibleRect(visible) && visible.height() == view.getHeight();
    }
}
