/*
 * Tests ProfileActivity's account screen against a local BackendServer, with the demo account
 * signed in before each test and signed out, and the server stopped, after. Each test opens the
 * activity, waits until the name field shows the name loaded from the server, then acts through
 * views found by id. Outcomes are read back through the app's own AuthRepository.fetchUserData, so
 * a pass means the server holds the change. The view helper serves both the activity and its
 * dialogs, and the third test chains a password change into deactivation, which then needs the new
 * password.
 */
package com.zenledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import app.network.ApiCallback;
import app.network.LoadError;
import com.zenledor.android.network.model.User;
import container.AppContainer;
import java.io.File;
import java.io.FileOutputStream;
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

/** Job 35: edit the account on ProfileActivity (as the profile menu's ACCOUNT row opens it), change password, deactivate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileActivityTest {

    /**
     * A new server per test, started in setUp and stopped in tearDown.
     */
    private BackendServer server;

    /**
     * startServer points the app's server URL at the new server, so signIn and every later request
     * reach it.
     */
    @Before public void setUp() throws Exception { server = SignedInBackend.startServer(); SignedInBackend.signIn(); }

    /**
     * Logs out before stopping the server, so the session kept by the AppContainer's auth store
     * does not carry into the next test.
     */
    @After public void tearDown() { AppContainer.getInstance().getAuthStore().logout(); server.stop(); }

    /**
     * setup() creates, starts and resumes the activity; the profile load from the server still
     * needs await.
     */
    private static ProfileActivity open() {
        return Robolectric.buildActivity(ProfileActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Finds by id in a Dialog or, otherwise, an Activity; the generic return lets callers assign
     * to EditText or TextView without a cast, and any other argument throws ClassCastException.
     */
    private static <T extends android.view.View> T view(Object dialog, int id) {
        return dialog instanceof Dialog ? ((Dialog) dialog).findViewById(id) : ((Activity) dialog).findViewById(id);
    }

    @Test
    public void editedNameAndAvatarAreSavedAndTheSplashRestarts() throws Exception {
        ProfileActivity profile = open();
        EditText name = view(profile, R.id.email_input);
        // The field fills once the profile request answers; its text equalling the demo account's
        // name marks the load as done.
        assertTrue("the user never loaded", SignedInBackend.await(() -> "کاربر نمونه".equals(name.getText().toString()), 15_000));
        // The toolbar heads the screen; each action says what it does.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        android.view.View toolbar = view(profile, R.id.toolbar);
        assertTrue(SignedInBackend.onScreen(toolbar));
        int[] at = new int[2];
        toolbar.getLocationInWindow(at);
        // The toolbar's window y is below its own height only when it sits at the top, e.g. y 0
        // with a height of 112.
        assertTrue("the toolbar is not at the top: " + at[1], at[1] < toolbar.getHeight());
        // Each action view is checked by id against its string resource: save, change password,
        // devices and deactivate.
        assertEquals(profile.getString(R.string.account_save), text(profile, R.id.profile_title_text));
        assertEquals(profile.getString(R.string.change_password_title), text(profile, R.id.profile_subtitle_text));
        assertEquals(profile.getString(R.string.devices_title), text(profile, R.id.bio_text));
        assertEquals(profile.getString(R.string.account_deactivate), text(profile, R.id.email_label));
        // A 40×40 PNG in the cache dir is the picked image; a file Uri to it is handed back as the
        // picker's result.
        File png = new File(profile.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        view(profile, R.id.avatar_image).performClick();
        // The avatar click started an activity for result; its intent goes back to receiveResult
        // so the activity's result handler gets the file Uri.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Drains every intent started since, so the next started activity read below is the one
        // the save starts.
        while (shadowOf(profile).getNextStartedActivity() != null) { }
        name.setText("نام تازه");
        // The view checked above against account_save is the save action.
        view(profile, R.id.profile_title_text).performClick();
        // Saving reaches the server before the splash starts, so waiting for a queued intent
        // covers the round trip.
        SignedInBackend.await(() -> shadowOf(profile).peekNextStartedActivity() != null, 15_000);
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        AtomicReference<User> user = new AtomicReference<>();
        // Reads the user back from the server; onError leaves user null, and the asserts below
        // then fail.
        AppContainer.getInstance().getAuthRepository().fetchUserData(new ApiCallback<User>() {
            @Override public void onSuccess(User u) { user.set(u); }
            @Override public void onError(LoadError error) { }
        });
        SignedInBackend.await(() -> user.get() != null, 15_000);
        assertEquals("نام تازه", user.get().getName());
        // A non-empty image URL shows the avatar reached the server.
        assertFalse("the avatar was not uploaded", user.get().getImageUrl().isEmpty());
    }

    @Test
    public void aBlankNameIsRefusedAndNotSaved() throws Exception {
        ProfileActivity profile = open();
        EditText name = view(profile, R.id.email_input);
        assertTrue("the user never loaded", SignedInBackend.await(() -> "کاربر نمونه".equals(name.getText().toString()), 15_000));
        // Whitespace only, so the save must treat a trimmed-empty name as blank, not only an empty
        // string.
        name.setText("   ");
        view(profile, R.id.profile_title_text).performClick();
        // The refusal reuses the change_password_missing string and is read right after the click,
        // with no await.
        assertEquals(profile.getString(R.string.change_password_missing), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        AtomicReference<User> user = new AtomicReference<>();
        AppContainer.getInstance().getAuthRepository().fetchUserData(new ApiCallback<User>() {
            @Override public void onSuccess(User u) { user.set(u); }
            @Override public void onError(LoadError error) { }
        });
        SignedInBackend.await(() -> user.get() != null, 15_000);
        // The server still holds the original name, so the blank name was never sent.
        assertEquals("کاربر نمونه", user.get().getName());
    }

    @Test
    public void passwordChangeChecksTheFieldsThenTheServerAndDeactivationSignsOut() throws Exception {
        ProfileActivity profile = open();
        // This view opens the change-password sheet as a dialog.
        view(profile, R.id.profile_subtitle_text).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet shows its three fields and its submit's words.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        // After the short idle lays the sheet out, each field and the submit label must have
        // visible area; the resource entry name tells which id failed.
        for (int id : new int[]{R.id.change_password_current, R.id.change_password_new, R.id.change_password_confirm, R.id.sheet_action_label}) {
            assertTrue(profile.getResources().getResourceEntryName(id), SignedInBackend.onScreen(view(sheet, id)));
        }
        assertEquals(profile.getString(R.string.account_password_submit), ((TextView) view(sheet, R.id.sheet_action_label)).getText().toString());
        // The server refuses a wrong current password, and its reason shows.
        ((EditText) view(sheet, R.id.change_password_current)).setText("wrong-pass");
        ((EditText) view(sheet, R.id.change_password_new)).setText("newpass1");
        ((EditText) view(sheet, R.id.change_password_confirm)).setText("newpass1");
        ((android.view.View) view(sheet, R.id.sheet_action_label).getParent()).performClick();
        // The submit clicks land on the label's parent, which holds the listener. A wrong current
        // password passes the local checks and goes to the server, whose message the error view
        // then shows.
        TextView refused = view(sheet, R.id.change_password_error);
        assertTrue("no refusal", SignedInBackend.await(() -> refused.getVisibility() == android.view.View.VISIBLE, 15_000));
        // The expected text is the server's own message for a wrong current password.
        assertEquals("رمز فعلی نادرست است.", refused.getText().toString());
        ((EditText) view(sheet, R.id.change_password_current)).setText("demo1234");
        ((EditText) view(sheet, R.id.change_password_new)).setText("newpass1");
        ((EditText) view(sheet, R.id.change_password_confirm)).setText("newpass2");
        ((android.view.View) view(sheet, R.id.sheet_action_label).getParent()).performClick();
        // Mismatched new and confirm fields are caught locally: the confirm field's
        // TextInputLayout gets an error, checked with no await because no request is made.
        assertNotNull("a wrong confirmation is not caught", ((com.google.android.material.textfield.TextInputLayout)
                view(sheet, R.id.change_password_confirm_input)).getError());
        ((EditText) view(sheet, R.id.change_password_confirm)).setText("newpass1");
        ((android.view.View) view(sheet, R.id.sheet_action_label).getParent()).performClick();
        // With the right current password and matching fields the server accepts and the sheet
        // closes itself.
        assertTrue("the password change never finished", SignedInBackend.await(() -> !sheet.isShowing(), 15_000));

        // This view opens the deactivate dialog.
        view(profile, R.id.email_label).performClick();
        Dialog deactivate = ShadowDialog.getLatestDialog();
        ((EditText) view(deactivate, R.id.deactivate_password)).setText("demo1234");
        ((EditText) view(deactivate, R.id.deactivate_reason)).setText("moving");
        view(deactivate, R.id.deactivate_confirm_btn).performClick();
        TextView error = view(deactivate, R.id.deactivate_error);
        // demo1234 stopped being the password with the change above, so the server refuses and the
        // error view shows.
        assertTrue("the old password still deactivated", SignedInBackend.await(() -> error.getVisibility() == android.view.View.VISIBLE, 15_000));
        assertEquals("رمز نادرست است.", error.getText().toString());
        ((EditText) view(deactivate, R.id.deactivate_password)).setText("newpass1");
        view(deactivate, R.id.deactivate_confirm_btn).performClick();
        // With the new password deactivation succeeds and the app signs out locally.
        assertTrue(SignedInBackend.await(() -> !AppContainer.getInstance().getAuthStore().isLoggedIn(), 15_000));
    }
}
