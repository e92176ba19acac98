/*
 * Robolectric tests of where the splash screen routes once its start checks are done. Every case
 * is built by behindTheChecks, which marks the one-time resets as already run and fetches the
 * activity's SplashViewModel before setup so its refresh is deferred. Routing cases then release
 * the deferral with resumeIfPending. Configuration cases instead set detailsRequested and call the
 * private showGate by reflection. Results are read from the shadow's started-activity queue, the
 * latest dialog or the private binding, against a BackendServer started in setUp. tearDown undoes
 * the login flag, session and forced minimum the tests may leave in AppContainer.
 */
package com.zenledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import androidx.lifecycle.ViewModelProvider;
import app.splash.SplashViewModel;
import app.ui.binding.SplashBinding;
import com.zenledor.android.feature.gate.GateActivity;
import com.zenledor.android.feature.plans.PlansActivity;
import com.zenledor.android.feature.search.SearchActivity;
import container.AppContainer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stubs.backend.BackendServer;

/**
 * Job 1: the splash's states behind the start checks. Under Robolectric the integrity check sends the
 * start to the gate, so each case begins where the splash stands after the checks and the configuration,
 * with routing deferred for the optional update prompt, and resumes as the prompt's return does; the
 * configuration's cases (region, update block) begin at the gate step the start takes when the check finds nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SplashStatesTest {

    /**
     * The backend every case talks to, started through SignedInBackend in setUp; the offline case
     * stops it early to take the connection away.
     */
    private BackendServer server;

    @Before public void setUp() throws Exception { server = SignedInBackend.startServer(); }

    /**
     * Each reset undoes state a test may set: the mandatory-login flag, a saved session and a
     * forced update minimum.
     */
    @After public void tearDown() {
        AppContainer.getInstance().getPreferenceStore().putBoolean("CONFIG_COLUMN_MANDATORY_LOGIN", false);
        AppContainer.getInstance().getAuthStore().logout();
        AppContainer.getInstance().getForcedUpdateState().clearForcedMin();
        server.stop();
    }

    /**
     * Replaced on every behindTheChecks call, so resumeIfPending and the reflective calls always
     * act on the splash built last.
     */
    private SplashViewModel model;

    private SplashScreenActivity behindTheChecks(Intent intent) {
        // Not the first launch: the one-time resets (which sign out) ran on an earlier start.
        RuntimeEnvironment.getApplication().getSharedPreferences("SplashScreenActivity", 0).edit()
                .putBoolean("firstTimee", false).putBoolean("firstTimeinthisversion", false).commit();
        // The controller is built but not yet set up, so the activity's view model can be touched
        // before onCreate runs.
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class, intent);
        // The view model comes from the activity's own ViewModelProvider before setup, so the
        // deferral below is already in place when the activity starts its checks.
        model = new ViewModelProvider(controller.get()).get(SplashViewModel.class);
        // Holds routing as the optional update prompt does, so setup leaves the splash waiting
        // instead of already routed.
        model.deferRefresh();
        controller.setup();
        return controller.get();
    }

    /**
     * Releases the deferred route at once, as the prompt's return would; the routing test reads
     * the started queue straight after, with no wait.
     */
    private SplashScreenActivity resumeBehindTheChecks(Intent intent) {
        SplashScreenActivity splash = behindTheChecks(intent);
        model.resumeIfPending();
        return splash;
    }

    /**
     * The start as it goes on when the integrity check finds nothing: loadSession's record of a parsed
     * title link, then the gate step without a reason (domains, install registration, configuration).
     */
    private SplashScreenActivity configureBehindTheChecks(Intent intent, boolean titleLink) throws Exception {
        SplashScreenActivity splash = behindTheChecks(intent);
        // detailsRequested is the flag loadSession records for a parsed title link; setting it
        // directly lets a case choose whether the deferred route opens a title.
        Field details = SplashViewModel.class.getDeclaredField("detailsRequested");
        details.setAccessible(true);
        details.set(model, titleLink);
        // showGate is private, so it is reached by reflection; a null reason takes the branch the
        // start takes when the integrity check finds nothing.
        java.lang.reflect.Method gate = SplashViewModel.class.getDeclaredMethod("showGate", app.splash.NavigationRules.GateReason.class);
        gate.setAccessible(true);
        // The cast passes null as the one argument; an uncast null would be read as a null
        // argument array, and invoke would reject the call for having too few arguments.
        gate.invoke(model, (Object) null);
        return splash;
    }

    /**
     * Drains the queue, so a later getNextStartedActivity on the same splash sees nothing.
     */
    private static List<String> started(SplashScreenActivity splash) {
        List<String> out = new ArrayList<>();
        // getNextStartedActivity hands out the most recent start first, so prepending rebuilds
        // launch order. For example, starts of Main then Search come out as Search, Main and end
        // as [Main, Search].
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; ) out.add(0, i.getComponent().getClassName());
        return out;
    }

    /**
     * The binding field is private to the activity, so reflection is the only way to reach its
     * views.
     */
    private static SplashBinding binding(SplashScreenActivity splash) throws Exception {
        Field f = SplashScreenActivity.class.getDeclaredField("binding");
        f.setAccessible(true);
        return (SplashBinding) f.get(splash);
    }

    private static Intent launch() {
        return new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
    }

    @Test
    public void routesToMainWithThePendingSearchToPlansWithAPaymentKeyAndToLoginWhenMandatory() {
        // Main is started and Search opened over it with the padded search extra; only the two
        // screens' order is checked here.
        assertEquals(List.of(MainActivity.class.getName(), SearchActivity.class.getName()),
                started(resumeBehindTheChecks(launch().putExtra("search", "  ماتریکس "))));

        SplashScreenActivity paid = resumeBehindTheChecks(launch().putExtra("payment_return_key", "k1"));
        // A payment return key sends the start to Plans, and the key must travel on in the same
        // extra.
        Intent plans = shadowOf(paid).getNextStartedActivity();
        assertEquals(PlansActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals("k1", plans.getStringExtra("payment_return_key"));

        // Set in the preference store before launch; tearDown sets it back to false for the other
        // tests.
        AppContainer.getInstance().getPreferenceStore().putBoolean("CONFIG_COLUMN_MANDATORY_LOGIN", true);
        assertEquals(List.of(LoginActivity.class.getName()), started(resumeBehindTheChecks(launch())));
    }

    @Test
    public void revokedSessionAsksAndNoConnectionOffersRetryAndDownloads() throws Exception {
        // Signs in first so that the session saved next replaces a real one.
        SignedInBackend.signIn();
        // This device was signed out elsewhere: the server no longer knows the stored session.
        AppContainer.getInstance().getAuthStore().saveSession(
                new com.google.gson.Gson().fromJson("{}", com.zenledor.android.network.model.User.class), "ended-token", null);
        // The session check answers off the main thread, so the dialog is polled for up to 15
        // seconds. By the time it shows, the stored session has already been dropped.
        SplashScreenActivity revoked = resumeBehindTheChecks(launch());
        assertTrue(SignedInBackend.await(() -> ShadowDialog.getLatestDialog() != null, 15_000));
        assertFalse(AppContainer.getInstance().getAuthStore().isLoggedIn());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The notice's labelled button (the label inside the primary button) opens sign-in.
        Taps.tap(dialog.findViewById(R.id.button), revoked.getString(R.string.rest_block_notice_back));
        assertEquals(LoginActivity.class.getName(), shadowOf(revoked).getNextStartedActivity().getComponent().getClassName());

        // The revoked case left the user signed out, so sign in again. Stopping the server then
        // makes every request fail as with no connection.
        SignedInBackend.signIn();
        server.stop();
        SplashScreenActivity offline = resumeBehindTheChecks(launch());
        SplashBinding views = binding(offline);
        // The left column becoming visible is the offline state; the right column must stay hidden
        // beside it.
        assertTrue("no error state without a connection",
                SignedInBackend.await(() -> views.leftColumn.getVisibility() == View.VISIBLE, 15_000));
        assertEquals(View.GONE, views.rightColumn.getVisibility());
        // The offline panel stands over the poster wall, which fills the screen behind it, with its words.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // The short idle lets layout run so the poster wall's height can be compared with the
        // root's.
        assertEquals(views.getRoot().getHeight(), views.posterWall.getHeight());
        for (View shown : new View[]{views.leftColumn, views.footerFrame, views.contentFrame}) {
            assertTrue(offline.getResources().getResourceEntryName(shown.getId()), SignedInBackend.onScreen(shown));
        }
        assertEquals(offline.getString(R.string.retry), views.labelOne.getText().toString());
        assertEquals(offline.getString(R.string.splash_check_connection), views.statusText.getText().toString());
        assertEquals(offline.getString(R.string.download_view), views.titleText.getText().toString());
        assertTrue(views.footerFrame.hasOnClickListeners());
        // The downloads banner is shown exactly when the entitlement enables downloads, and only
        // then can it open the downloads screen.
        boolean downloads = AppContainer.getInstance().getEntitlements()
                .isEnabled(entitlements.Entitlements.Feature.DOWNLOADS);
        assertEquals(downloads, SignedInBackend.onScreen(views.bannerFrame));
        if (downloads) {
            views.bannerFrame.performClick();
            assertEquals(com.zenledor.android.feature.downloads.DownloadsActivity.class.getName(),
                    shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        }
        // Besides a possible downloads start, no route was taken while offline.
        assertNull(shadowOf(offline).getNextStartedActivity());

        // The connection check opens the network settings while the device has no network; with one, it and the
        // retry run the start again from its first check, which on this unsigned build is the integrity gate.
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        // The active network is kept so it can be restored after the no-network click.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        views.contentFrame.performClick();
        assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(offline).getNextStartedActivity().getAction());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Each of the two views re-runs the start; the first check sends it to the gate, so every
        // click must end there.
        for (View check : new View[]{views.contentFrame, views.footerFrame}) {
            check.performClick();
            // The re-run is asynchronous, so the queue is peeked without consuming until a start
            // appears.
            assertTrue(SignedInBackend.await(() -> shadowOf(offline).peekNextStartedActivity() != null, 15_000));
            assertEquals(GateActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void refusedInstallRegistrationOpensTheGateOfItsReason() throws Exception {
        // Each refusal reason the server can send is checked with a fresh splash.
        for (String reason : new String[]{"blocked", "unofficial_app"}) {
            // A device not registered yet, whose registration the server refuses.
            AppContainer.getInstance().getInstallStore().saveInstall("", "");
            // The server answers the install registration with this reason, which must decide the
            // gate's variant.
            server.setInstallRefusal(reason);
            SplashScreenActivity splash = configureBehindTheChecks(launch(), false);
            assertTrue(SignedInBackend.await(() -> shadowOf(splash).peekNextStartedActivity() != null, 15_000));
            Intent gate = shadowOf(splash).getNextStartedActivity();
            assertEquals(GateActivity.class.getName(), gate.getComponent().getClassName());
            // "blocked" must map to the BLOCKED variant and the other reason to UNOFFICIAL.
            assertEquals(reason.equals("blocked") ? "BLOCKED" : "UNOFFICIAL", gate.getStringExtra("gate_variant"));
            // Opening the gate also ends the splash, so back does not return to it.
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void blockedRegionShowsTheNoticeWhoseButtonClosesTheApp() throws Exception {
        // The configuration now reports the region as blocked, which must stop the start at a
        // notice.
        server.setRegionBlocked(true);
        SplashScreenActivity splash = configureBehindTheChecks(launch(), false);
        assertTrue(SignedInBackend.await(() -> ShadowDialog.getLatestDialog() != null, 15_000));
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.region_block_notice_title),
                ((android.widget.TextView) notice.findViewById(R.id.title)).getText().toString());
        // While the notice is up, the splash starts nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The OK button is found through its label, and tapping it must finish the splash.
        Taps.tap(notice.findViewById(R.id.button), splash.getString(R.string.ok));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void updateBlockOpensThePromptForAResultThenTheSharedTitleOrForcesTheUpdate() throws Exception {
        // The last argument false makes the update optional, so the splash opens a prompt and
        // waits for its result.
        server.setUpdate(10300, "1.3.0", false);
        // With titleLink true and the id and vType extras, the deferred route is the shared
        // title's details page.
        SplashScreenActivity splash = configureBehindTheChecks(launch().putExtra("id", "102").putExtra("vType", "movie"), true);
        assertTrue(SignedInBackend.await(() -> shadowOf(splash).peekNextStartedActivityForResult() != null, 15_000));
        org.robolectric.shadows.ShadowActivity.IntentForResult prompt = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(com.zenledor.android.feature.update.UpdatePromptActivity.class.getName(), prompt.intent.getComponent().getClassName());
        // The splash stays alive while the prompt is open, because it waits for the prompt's
        // result.
        assertFalse(splash.isFinishing());
        // Closing the prompt resumes the route the splash deferred: the title of the shared link.
        shadowOf(splash).receiveResult(prompt.intent, android.app.Activity.RESULT_CANCELED, null);
        Intent details = shadowOf(splash).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("102", details.getStringExtra("id"));
        assertEquals("movie", details.getStringExtra("vType"));
        // Details are told the splash opened them, alongside the id and vType carried over from
        // the link.
        assertEquals("splash", details.getStringExtra("from"));
        // After details is consumed, the only other start is the prompt itself, so nothing else
        // was launched.
        assertEquals(List.of(prompt.intent.getComponent().getClassName()), started(splash));

        // The same version with true forces the update instead of offering it.
        server.setUpdate(10300, "1.3.0", true);
        SplashScreenActivity forced = configureBehindTheChecks(launch(), false);
        assertTrue(SignedInBackend.await(() -> shadowOf(forced).peekNextStartedActivity() != null, 15_000));
        Intent forcedScreen = shadowOf(forced).getNextStartedActivity();
        assertEquals(com.zenledor.android.feature.update.ForcedUpdateActivity.class.getName(), forcedScreen.getComponent().getClassName());
        // The forced screen replaces the splash rather than waiting on it.
        assertTrue(forced.isFinishing());
        // The forced screen stays while the installed version is below the minimum; back leaves the app.
        androidx.activity.ComponentActivity screen = Robolectric.buildActivity(com.zenledor.android.feature.update.ForcedUpdateActivity.class, forcedScreen).setup().get();
        assertFalse(screen.isFinishing());
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
        // Back closes the forced screen without opening anything, so the app is left.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
