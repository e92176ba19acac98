/*
 * Drives LoginActivity against a local BackendServer through sign-in, the device limit, closed
 * log-in, input errors, sign-up with an invite code, password reset, and sign-in that returns to a
 * target. The form's views come from the activity's private views field, read by reflection.
 * seen() runs the main looper briefly before checking visibility, so the last change has been
 * applied. The AuthStore session is cleared after each test, before the server stops.
 */
package com.zenledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import app.deeplink.Destination;
import app.deeplink.LoginLauncher;
import app.network.ApiCallback;
import app.network.LoadError;
import app.ui.binding.LoginFormBinding;
import com.zenledor.android.feature.plans.PlansActivity;
import com.zenledor.android.network.model.User;
import container.AppContainer;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.backend.BackendServer;

/** Job 7: sign in, sign up and reset password on LoginActivity, as the splash opens it (mandatory log-in). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginActivityTest {

    private BackendServer server;

    @Before public void setUp() throws Exception { server = SignedInBackend.startServer(); }

    /**
     * Logout comes before stopping the server, so the next test's screen starts without a stored
     * session.
     */
    @After public void tearDown() { AppContainer.getInstance().getAuthStore().logout(); server.stop(); }

    /**
     * Reads the private views field by reflection, since the activity exposes no getter for its
     * LoginFormBinding.
     */
    private static LoginFormBinding form(LoginActivity activity) throws Exception {
        Field f = LoginActivity.class.getDeclaredField("views");
        f.setAccessible(true);
        return (LoginFormBinding) f.get(activity);
    }

    /** Whether a user sees the view once the screen has laid out its last change. */
    private static boolean seen(View view) {
        // Runs 50 ms of main looper time, so pending visibility and layout posts apply before the
        // check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        return SignedInBackend.onScreen(view);
    }

    private static LoginActivity open() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    @Test
    public void signInWithEmailRestartsTheSplash() throws Exception {
        LoginActivity login = open();
        LoginFormBinding v = form(login);
        // A fresh screen: the sign-in panel with each field's own hint and the submit's words; nothing of the
        // closed sign-in or of the reset panel.
        assertTrue(seen(v.emailLayout));
        assertTrue(seen(v.retryFrame));
        assertEquals(login.getString(R.string.action_login), v.retryText.getText().toString());
        assertEquals(login.getString(R.string.login_name_hint), String.valueOf(v.emailLayout.getHint()));
        assertEquals(login.getString(R.string.login_password_hint), String.valueOf(v.passwordLayout.getHint()));
        assertFalse(v.errorMessage.isShown());
        assertFalse(v.phoneLayout.isShown());
        v.emailInput.setText("demo@example.com");
        v.passwordInput.setText("demo1234");
        v.retryFrame.performClick();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can take
        // it on the next line.
        SignedInBackend.await(() -> shadowOf(login).peekNextStartedActivity() != null, 15_000);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull("log-in never went on", next);
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppContainer.getInstance().getAuthStore().isLoggedIn());
    }

    @Test
    public void deviceLimitRetriesWithTheTicketForTheChosenDevice() throws Exception {
        // Two sign-ins made before this screen's, so the screen's own sign-in is expected to get
        // the device chooser.
        SignedInBackend.signIn();
        SignedInBackend.signIn();
        AppContainer.getInstance().getAuthStore().logout();
        LoginActivity login = open();
        LoginFormBinding v = form(login);
        v.emailInput.setText("demo");
        v.passwordInput.setText("demo1234");
        v.retryFrame.performClick();
        SignedInBackend.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null, 15_000);
        android.app.Dialog chooser = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no device chooser on the device limit", chooser);
        // Confirming the chooser retries the sign-in, after which the splash must start.
        chooser.findViewById(R.id.chooseDeviceConfirm).performClick();
        SignedInBackend.await(() -> shadowOf(login).peekNextStartedActivity() != null, 15_000);
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closedLogInOpensAgainWhenTheRetriedConfigurationSaysSo() throws Exception {
        // The configuration stored last said log-in is closed.
        AppContainer.getInstance().getPreferenceStore().putString("LOGIN_OPEN", "false");
        LoginActivity login = open();
        LoginFormBinding v = form(login);
        assertTrue(seen(v.errorMessage));
        assertEquals(login.getString(R.string.err_login), v.errorMessage.getText().toString());
        assertTrue(seen(v.errorFrame));
        assertFalse(v.emailLayout.isShown());
        // Tapping the error frame fetches the configuration again; the server's answer opens
        // log-in, which shows the button row and hides the form.
        v.errorFrame.performClick();
        assertTrue("log-in stayed closed", SignedInBackend.await(() -> v.buttonRow.getVisibility() == View.VISIBLE, 15_000));
        assertEquals(View.GONE, v.formContainer.getVisibility());
    }

    @Test
    public void wrongInputShowsTheCodesMessageAndAWrongPasswordTheServers() throws Exception {
        LoginActivity login = open();
        LoginFormBinding v = form(login);
        v.passwordInput.setText("demo1234");
        v.retryFrame.performClick();
        // An empty identifier is rejected at once, with no network wait, and the error sits on the
        // email field.
        assertEquals(login.getString(R.string.auth_error_empty_identifier), String.valueOf(v.emailLayout.getError()));
        v.emailInput.setText("09120000001");
        assertNull("typing clears the field's error", v.emailLayout.getError());
        v.passwordInput.setText("wrong-pass");
        v.retryFrame.performClick();
        // Waits until the submit is enabled again and a toast has appeared, which means the server
        // answered the wrong password.
        SignedInBackend.await(() -> v.retryFrame.isEnabled() && org.robolectric.shadows.ShadowToast.getLatestToast() != null, 15_000);
        assertEquals(false, AppContainer.getInstance().getAuthStore().isLoggedIn());
        // A failed sign-in starts no activity.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signUpWithAnInviteCodeStoresTheNewAccountsSessionAndABadCodeMarksTheCodeField() throws Exception {
        // The server is asked for an invite code tied to the demo account; the sign-up below needs
        // it.
        String code = server.joinAffiliate("demo");
        LoginActivity login = open();
        LoginFormBinding v = form(login);
        // The footer subtitle switches the panel to sign-up, which shows the mobile and
        // invite-code fields.
        v.footerSubtitle.performClick();
        // Sign-up shows its own fields inside the panel and says so on its submit.
        for (com.google.android.material.textfield.TextInputLayout field : new com.google.android.material.textfield.TextInputLayout[]{v.confirmLayout, v.nameLayout}) {
            assertTrue(seen(field));
        }
        assertEquals(login.getString(R.string.login_mobile_hint), String.valueOf(v.confirmLayout.getHint()));
        assertEquals(login.getString(R.string.action_signup), v.retryText.getText().toString());
        assertFalse(v.hintText.isShown());
        v.emailInput.setText("newbie");
        v.confirmInput.setText("09121112233");
        v.passwordInput.setText("secret12");
        // The name field takes the invite code here, so "nocode" is rejected and the error lands
        // on nameLayout.
        v.nameInput.setText("nocode");
        v.retryFrame.performClick();
        assertTrue("a bad code was not marked", SignedInBackend.await(() -> v.nameLayout.getError() != null, 15_000));
        v.nameInput.setText(code);
        v.retryFrame.performClick();
        SignedInBackend.await(() -> shadowOf(login).peekNextStartedActivity() != null, 15_000);
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("newbie", AppContainer.getInstance().getAuthStore().getName());
        // The stored session is the new account's at the server.
        Object[] user = new Object[1];
        // Fetching the user through AuthRepository checks that the stored session belongs to the
        // new account at the server: its phone must be the number typed at sign-up.
        AppContainer.getInstance().getAuthRepository().fetchUserData(new ApiCallback<User>() {
            public void onSuccess(User u) { user[0] = u; }
            public void onError(LoadError e) { user[0] = e; }
        });
        SignedInBackend.await(() -> user[0] != null);
        assertEquals("09121112233", ((User) user[0]).getPhone());
    }

    @Test
    public void resetPasswordForAMobileShowsWhereTheCodeWent() throws Exception {
        LoginActivity login = open();
        LoginFormBinding v = form(login);
        v.emailInput.setText("09120000001");
        // The hint text opens the reset panel, which carries over what was typed in the identifier
        // field.
        v.hintText.performClick();
        // The reset panel takes the sign-in panel's place, its field carrying what was typed.
        assertTrue(seen(v.phoneLayout));
        assertFalse(v.emailLayout.isShown());
        assertEquals("09120000001", v.phoneInput.getText().toString());
        assertEquals(login.getString(R.string.login_reset_submit), v.noticeTitle.getText().toString());
        v.noticeFrame.performClick();
        assertTrue("no reset notice", SignedInBackend.await(() -> v.noticeText.getVisibility() == View.VISIBLE, 15_000));
        // The notice masks the middle of the mobile: "09120000001" must appear as "0912***0001",
        // keeping the first four and last four digits.
        assertTrue(v.noticeText.getText().toString(), v.noticeText.getText().toString().contains("0912***0001"));
        assertTrue(seen(v.noticeText));
        // Back to sign-in, the identifier filled in.
        v.passwordLabel.performClick();
        assertTrue(seen(v.emailLayout));
        assertEquals("09120000001", v.emailInput.getText().toString());
    }

    @Test
    public void signInWithAMobileInPersianDigitsReturnsToTheGivenTarget() throws Exception {
        // As Navigator.openPlans opens it when signed out.
        Intent intent = LoginLauncher.loginIntent(org.robolectric.RuntimeEnvironment.getApplication(),
                Destination.forScreen(Destination.Screen.SUBSCRIPTION)).putExtra("return_open", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        LoginFormBinding v = form(login);
        // The mobile is typed in Persian digits with a +98 prefix and spaces, and sign-in must
        // still succeed with the demo password.
        v.emailInput.setText("+۹۸ ۹۱۲ ۰۰۰ ۰۰۰۱");
        v.passwordInput.setText("demo1234");
        v.retryFrame.performClick();
        // The activity finishes after a successful sign-in, so isFinishing is what the test waits
        // on.
        SignedInBackend.await(login::isFinishing, 15_000);
        // It reports RESULT_OK and also starts PlansActivity, the screen the destination names.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PlansActivity.class.getName(), next.getComponent().getClassName());
    }
}
