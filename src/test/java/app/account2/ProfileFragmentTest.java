/*
 * Exercises the profile tab of MainActivity in two states. When signed in, the test checks the
 * account card and the devices count, that each menu row starts its screen, that the version line
 * clears the footer, and that sign-out works. When signed out, it checks the guest card and that a
 * guarded row sends the user to log in. Both tests open the tab through openProfileTab and read
 * started activities one at a time with nextStarted. findRow locates menu rows by their title
 * text.
 */
package app.account2;

import static com.zenledor.android.SignedInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zenledor.android.LoginActivity;
import com.zenledor.android.MainActivity;
import com.zenledor.android.R;
import com.zenledor.android.SettingsActivity;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.feature.devices.DevicesActivity;
import container.AppContainer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.backend.BackendServer;

/** The profile tab of the main screen, opened with the intent Navigator.openHomeTab sends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileFragmentTest {

    /**
     * This test sets up the signed-in backend itself, with a finally block, because the class has
     * no rule and the other test must start signed out.
     */
    @Test
    public void signedInSummaryAndEachRowOpensItsScreen() throws Exception {
        SignedInBackend backend = new SignedInBackend();
        // before() must run before the activity is built, so the profile is loaded against the
        // signed-in backend.
        backend.before();
        try {
            MainActivity main = openProfileTab();
            // The fragment is looked up by the "profile" tag that the open_tab extra selects.
            View root = main.getSupportFragmentManager().findFragmentByTag("profile").requireView();
            assertEquals("کاربر نمونه", text(root, R.id.account_name));
            // The card heads the tab; the menu below it is reached by scrolling.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // The looper's clock is advanced by 50 ms first, so the layout has settled before the
            // on-screen check.
            assertTrue(SignedInBackend.onScreen(root.findViewById(R.id.account_name)));
            TextView devices = root.findViewById(R.id.profileDevices).findViewById(R.id.rowCount);
            // The count text starts with a bullet until the summary has loaded, so the test waits
            // for it to change.
            assertTrue("the summary never arrived", await(() -> !devices.getText().toString().startsWith("\u2022")));
            // The expected text is built the way the row builds it: one device out of devicesMax,
            // taken from the profile cache's summary, each number passed through formatCount.
            assertEquals(main.getString(R.string.devices_slots, app.util.TextFormatter.formatCount(1),
                    app.util.TextFormatter.formatCount(AppContainer.getInstance().getProfileCache().getValidSummary().counts().devicesMax)),
                    devices.getText().toString());
            // The stand-in bills nothing: the card shows no plan.
            assertEquals(View.VISIBLE, root.findViewById(R.id.empty_subscription_panel).getVisibility());

            // Each click is followed by nextStarted, which takes the started intents in order, so
            // an extra start would shift later assertions.
            root.findViewById(R.id.profileDevices).performClick();
            assertEquals(DevicesActivity.class.getName(), nextStarted(main));
            // The settings row is found by its title text.
            View settingsRow = findRow(root.findViewById(R.id.containerProfileMenuSections), main.getString(R.string.profile_settings));
            androidx.core.widget.NestedScrollView scroll = root.findViewById(R.id.screenContentScroll);
            int[] rowAt = new int[2], scrollAt = new int[2];
            settingsRow.getLocationInWindow(rowAt);
            scroll.getLocationInWindow(scrollAt);
            // The scroll distance is the row's window y minus the scroll view's window y. For
            // example, a row at 900 under a scroll view at 120 scrolls by 780, bringing the row to
            // the top.
            scroll.scrollTo(0, rowAt[1] - scrollAt[1]);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            assertTrue("the settings row is not reached by scrolling", SignedInBackend.onScreen(settingsRow));
            settingsRow.performClick();
            assertEquals(SettingsActivity.class.getName(), nextStarted(main));
            // At the end of the scroll the last line, the version, stands clear of the floating nav bar.
            scroll.scrollTo(0, 100_000);
            // Scrolling to 100000 goes past the end of the content, and NestedScrollView clamps
            // the scroll to its maximum, so this reaches the bottom.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            View version = root.findViewById(R.id.tvVersion);
            // The version's bottom edge may touch the footer's top edge but must not pass below
            // it.
            assertTrue("the version runs under the nav bar", com.zenledor.android.MainActivityTest.bottom(version)
                    <= com.zenledor.android.MainActivityTest.top(main.findViewById(R.id.footer_view)));

            // Sign-out: the button, its question and its confirm all say so, and the confirm signs out.
            android.widget.Button signOut = root.findViewById(R.id.btnGoogleLogin);
            // Signed in, this button shows the log-out label; the other test expects it to be gone
            // for a guest.
            assertEquals(main.getString(R.string.auth_logout), signOut.getText().toString());
            signOut.performClick();
            // The latest dialog after the click is taken to be the sign-out question; its title
            // must match the button's text.
            android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertEquals(signOut.getText().toString(), ((TextView) ask.findViewById(R.id.title)).getText().toString());
            assertEquals(main.getString(R.string.log_out), ((TextView) ask.findViewById(R.id.button)).getText().toString());
            // After the confirm, the auth store must report signed out and the splash screen must
            // be the next activity started.
            ask.findViewById(R.id.primaryButton).performClick();
            assertTrue(!AppContainer.getInstance().getAuthStore().isLoggedIn());
            assertEquals(com.zenledor.android.SplashScreenActivity.class.getName(), nextStarted(main));
        } finally {
            // after() runs even when an assertion fails.
            backend.after();
        }
    }

    @Test
    public void signedOutSeesTheGuestCardAndGuardedRowsAskForLogIn() throws Exception {
        // This test starts its own server with no sign-in, unlike the first test.
        BackendServer server = new BackendServer(0).start();
        try {
            // The server URL must be set before the activity is built, so any request the tab
            // makes goes to this server.
            AppContainer.getInstance().getAppSettings().setServerUrl(server.baseUrl());
            // The app's container outlives a test in this sandbox: sign out as the settings do.
            AppContainer.getInstance().getLogoutController().logout();
            MainActivity main = openProfileTab();
            View root = main.getSupportFragmentManager().findFragmentByTag("profile").requireView();
            // With no one signed in, the card shows the guest name and the guest login, and the
            // sign-out button is GONE.
            assertEquals(main.getString(R.string.profile_guest_name), text(root, R.id.account_name));
            assertEquals(View.VISIBLE, root.findViewById(R.id.account_guest_login).getVisibility());
            assertEquals(View.GONE, root.findViewById(R.id.btnGoogleLogin).getVisibility());
            // Favorites requires an account, so a guest's click starts LoginActivity instead.
            root.findViewById(R.id.profileFavorites).performClick();
            assertEquals(LoginActivity.class.getName(), nextStarted(main));
            root.findViewById(R.id.btnInstagram).performClick();
            // An external link is checked only for ACTION_VIEW and for a data string that contains
            // "instagram".
            Intent instagram = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, instagram.getAction());
            assertTrue(instagram.getDataString(), instagram.getDataString().contains("instagram"));
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            server.stop();
        }
    }

    private static MainActivity openProfileTab() throws InterruptedException {
        // As Navigator.openHomeTab sends it for the profile tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_tab", "profile");
        // setup() takes the activity through create, start and resume, so the fragment's view
        // exists when the method returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return main;
    }

    private static String nextStarted(Activity activity) {
        // Each call consumes one started intent, and the result is null when no activity has been
        // started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static String text(View root, int id) {
        // Only valid for ids whose view is a TextView; any other view fails the cast.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The menu row whose title reads so: the title's parent, the row that item_demo_header inflates. */
    private static View findRow(View view, String title) {
        // Searches depth first and returns the first match. A leaf that is not the title returns
        // null, because the loop condition rejects views that are not ViewGroups.
        if (view.getId() == R.id.profileMenuTitle && ((TextView) view).getText().toString().equals(title)) {
            return (View) view.getParent();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findRow(((ViewGroup) view).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }
}
