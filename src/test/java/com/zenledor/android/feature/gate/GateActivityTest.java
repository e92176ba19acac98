package com.zenledor.android.feature.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import app.api.SettingsRepository;
import app.network.ApiCallback;
import app.network.LoadError;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.LoginActivity;
import com.zenledor.android.R;
import com.zenledor.android.network.model.config.Configuration;
import container.AppContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.backend.BackendServer;

/**
 * Job 3: the gate the splash opens. A shown gate stays closed for the whole process, so this test
 * shares AppStartTest's sandbox (native graphics), which the start has already gated.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GateActivityTest {

    /**
     * Started in setUp and stopped in tearDown for each test.
     */
    private BackendServer server;

    @Before public void setUp() throws Exception {
        server = SignedInBackend.startServer();
        // The configuration an earlier start stored, which holds the home page and contact links.
        AppContainer app = AppContainer.getInstance();
        // Set on success and on error alike: the wait is only for the fetch to finish, not for it
        // to succeed.
        boolean[] done = {false};
        new SettingsRepository(app.getApiClientFactory().getApiRetrofit(), app.getAppSettings()).fetchConfiguration(
                new ApiCallback<Configuration>() {
                    @Override public void onSuccess(Configuration c) { done[0] = true; }
                    @Override public void onError(LoadError e) { done[0] = true; }
                });
        // Waits up to 15 seconds; the outcome is not asserted, so a failed fetch only shows later
        // as a wrong link.
        SignedInBackend.await(() -> done[0], 15_000);
    }

    @After public void tearDown() { server.stop(); }

    private static GateActivity open(GateActivity.GateVariant variant) {
        // createIntent carries the variant to the screen, and setup() runs it through to resumed.
        return Robolectric.buildActivity(GateActivity.class,
                GateActivity.createIntent(RuntimeEnvironment.getApplication(), variant)).setup().get();
    }

    /** Whether a user sees the view once the screen has laid out its last change. */
    private static boolean seen(View view) {
        // Running the main looper for 50 ms lets pending layout and posted work finish before
        // visibility is judged.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        return SignedInBackend.onScreen(view);
    }

    private static String label(View button) {
        return ((android.widget.TextView) button).getText().toString();
    }

    @Test
    public void blockedOffersTheContactLinkAndHasNoWayPast() {
        GateActivity gate = open(GateActivity.GateVariant.BLOCKED);
        View contact = gate.findViewById(R.id.gate_primary_button);
        assertTrue(seen(contact));
        assertEquals(gate.getString(R.string.contact_us), label(contact));
        // The variant binds no second action, so no second button shows.
        assertFalse(gate.findViewById(R.id.gate_secondary_button).isShown());
        contact.performClick();
        Intent link = shadowOf(gate).getNextStartedActivity();
        // The contact link is the server's base URL plus web/contact, taken from the stored
        // configuration.
        assertEquals(server.baseUrl() + "web/contact", link.getDataString());
        gate.getOnBackPressedDispatcher().onBackPressed();
        // Back only finishes the gate; it opens nothing past it.
        assertTrue(gate.isFinishing());

        // Any later screen is replaced by the gate.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        // A login screen created afterwards finishes at once and starts the gate in its place.
        assertTrue(login.isFinishing());
        assertEquals(GateActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unofficialOffersTheHomePageAndCloses() {
        GateActivity gate = open(GateActivity.GateVariant.UNOFFICIAL);
        assertEquals(gate.getString(R.string.close_button), label(gate.findViewById(R.id.gate_primary_button)));
        assertEquals(gate.getString(R.string.visit_homepage), label(gate.findViewById(R.id.gate_secondary_button)));
        assertTrue(seen(gate.findViewById(R.id.gate_secondary_button)));
        gate.findViewById(R.id.gate_secondary_button).performClick();
        // The home page link is the server's base URL itself.
        assertEquals(server.baseUrl(), shadowOf(gate).getNextStartedActivity().getDataString());
        gate.findViewById(R.id.gate_primary_button).performClick();
        // The close button finishes the gate.
        assertTrue(gate.isFinishing());
    }
}
