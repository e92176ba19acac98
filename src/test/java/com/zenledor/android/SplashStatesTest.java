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
 * with routing deferred for the optional update prompt, and resumes as the prompt's return does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SplashStatesTest {

    private BackendServer server;

    @Before public void setUp() throws Exception { server = SignedInBackend.startServer(); }

    @After public void tearDown() {
        AppContainer.getInstance().getPreferenceStore().putBoolean2("CONFIG_COLUMN_MANDATORY_LOGIN", false);
        AppContainer.getInstance().getAuthStore().logout();
        server.stop();
    }

    private SplashScreenActivity resumeBehindTheChecks(Intent intent) {
        // Not the first launch: the one-time resets (which sign out) ran on an earlier start.
        RuntimeEnvironment.getApplication().getSharedPreferences("SplashScreenActivity", 0).edit()
                .putBoolean("firstTimee", false).putBoolean("firstTimeinthisversion", false).commit();
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class, intent);
        SplashViewModel model = new ViewModelProvider(controller.get()).get(SplashViewModel.class);
        model.deferRefresh();
        controller.setup();
        model.resumeIfPending();
        return controller.get();
    }

    private static List<String> started(SplashScreenActivity splash) {
        List<String> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; ) out.add(0, i.getComponent().getClassName());
        return out;
    }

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
        assertEquals(List.of(MainActivity.class.getName(), SearchActivity.class.getName()),
                started(resumeBehindTheChecks(launch().putExtra("search", "  ماتریکس "))));

        SplashScreenActivity paid = resumeBehindTheChecks(launch().putExtra("payment_return_key", "k1"));
        Intent plans = shadowOf(paid).getNextStartedActivity();
        assertEquals(PlansActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals("k1", plans.getStringExtra("payment_return_key"));

        AppContainer.getInstance().getPreferenceStore().putBoolean2("CONFIG_COLUMN_MANDATORY_LOGIN", true);
        assertEquals(List.of(LoginActivity.class.getName()), started(resumeBehindTheChecks(launch())));
    }

    @Test
    public void revokedSessionAsksAndNoConnectionOffersRetryAndDownloads() throws Exception {
        SignedInBackend.signIn();
        // This device was signed out elsewhere: the server no longer knows the stored session.
        AppContainer.getInstance().getAuthStore().saveSession(
                new com.google.gson.Gson().fromJson("{}", com.zenledor.android.network.model.User.class), "ended-token", null);
        SplashScreenActivity revoked = resumeBehindTheChecks(launch());
        assertTrue(SignedInBackend.await(() -> ShadowDialog.getLatestDialog() != null, 15_000));
        assertFalse(AppContainer.getInstance().getAuthStore().isLoggedIn());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.primaryButton).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(revoked).getNextStartedActivity().getComponent().getClassName());

        SignedInBackend.signIn();
        server.stop();
        SplashScreenActivity offline = resumeBehindTheChecks(launch());
        SplashBinding views = binding(offline);
        assertTrue("no error state without a connection",
                SignedInBackend.await(() -> views.leftColumn.getVisibility() == View.VISIBLE, 15_000));
        assertEquals(View.GONE, views.rightColumn.getVisibility());
        assertTrue(views.footerFrame.hasOnClickListeners());
        boolean downloads = AppContainer.getInstance().getEntitlements()
                .isEnabled(entitlements.Entitlements.Feature.DOWNLOADS);
        assertEquals(downloads ? View.VISIBLE : View.GONE, views.bannerFrame.getVisibility());
        if (downloads) {
            views.bannerFrame.performClick();
            assertEquals(com.zenledor.android.feature.downloads.DownloadsActivity.class.getName(),
                    shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        }
        assertNull(shadowOf(offline).getNextStartedActivity());
    }
}
