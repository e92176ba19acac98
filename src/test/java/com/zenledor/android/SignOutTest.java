/*
 * Checks that the settings' logout row ends the session both locally and on the server. After a
 * new server and sign-in, the test keeps the token, taps the row through the activity's private
 * binding field and confirms the dialog, then checks the local store is empty and the splash was
 * started. It then stores the old token again and calls fetchUserData: an error shows the server
 * dropped that session.
 */
package com.zenledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import app.network.ApiCallback;
import app.network.LoadError;
import app.session.SessionManager;
import com.zenledor.android.network.model.User;
import container.AppContainer;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stubs.backend.BackendServer;

/** Job 41: sign out from the settings' logout row through LogoutHelper and LogoutController. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignOutTest {

    private BackendServer server;

    @Before public void setUp() throws Exception { server = SignedInBackend.startServer(); SignedInBackend.signIn(); }

    /**
     * Only stops the server; the test logs out itself at its end.
     */
    @After public void tearDown() { server.stop(); }

    @Test
    public void logoutRowEndsTheSessionHereAndOnTheServer() throws Exception {
        SessionManager session = AppContainer.getInstance().getAuthStore();
        String token = session.get();
        assertNotNull(token);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        // The row is reached by reflection on the private binding field, so renaming that field
        // breaks this test.
        java.lang.reflect.Field binding = SettingsActivity.class.getDeclaredField("binding");
        binding.setAccessible(true);
        ((app.ui.binding.SettingsBinding) binding.get(settings)).firstRow.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        Taps.tap(confirm.findViewById(R.id.dlg_confirm_tv_confirm), settings.getString(R.string.confirm_dialog_continue));
        assertFalse(session.isLoggedIn());
        assertNull(session.get());
        // It lands where the other sign-outs do: the app starts again at the splash.
        assertEquals(SplashScreenActivity.class.getName(), org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());

        // The server call went out with the old token: that session no longer answers.
        SignedInBackend.await(() -> false, 1500);
        // Saves the old token under an empty user, so the next request goes out with it.
        session.saveSession(new com.google.gson.Gson().fromJson("{}", User.class), token, null);
        AtomicReference<Object> answer = new AtomicReference<>();
        AppContainer.getInstance().getAuthRepository().fetchUserData(new ApiCallback<User>() {
            @Override public void onSuccess(User u) { answer.set(u); }
            @Override public void onError(LoadError error) { answer.set(error); }
        });
        SignedInBackend.await(() -> answer.get() != null, 15_000);
        // A LoadError rather than a User means the server no longer accepts the token.
        assertTrue("the server session was not ended: " + answer.get(), answer.get() instanceof LoadError);
        // Clears the re-stored token so later tests start signed out.
        session.logout();
    }
}
