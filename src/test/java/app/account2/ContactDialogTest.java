/*
 * Drives the request form that MainActivity opens when started with the profile intent from
 * Navigator. It checks that the form's four fields are on screen with their hints and that its
 * buttons carry the expected labels. It then sends the form empty and expects the name field to be
 * refused. Finally it fills every field and waits for the dialog to close. The signed-in backend
 * rule runs around the test, and the form counts as sent only when the dialog stops showing.
 */
package app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;
import app.deeplink.Navigator;
import com.google.android.material.textfield.TextInputLayout;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.MainActivity;
import com.zenledor.android.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactDialogTest {

    /**
     * A JUnit rule, so its setup and teardown wrap every test in this class without an explicit
     * try/finally.
     */
    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Test
    public void aTitleRequestRefusesEmptyFieldsThenIsSent() throws Exception {
        // As the profile menu and the push "go request" open it: the profile tab with open_request.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                Navigator.profileIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The form is expected to be open straight after setup(), so the latest dialog shown is
        // taken to be it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the request form never opened", dialog);
        // All four fields show, each with its own hint; send and close say what they do.
        SignedInBackend.await(() -> false, 300);
        // The await above never succeeds, so it always waits its full 300 ms, giving the dialog
        // time to lay out before onScreen is checked. This array and hints below are
        // index-aligned: entry i of each describes the same field, and the loops rely on that
        // order.
        int[] ids = {R.id.contact_name_input, R.id.contact_email_input, R.id.contact_subject_input, R.id.contact_message_input};
        int[] hints = {R.string.contact_name_hint, R.string.contact_email_hint, R.string.contact_subject_hint, R.string.contact_message_hint};
        for (int i = 0; i < ids.length; i++) {
            TextInputLayout field = dialog.findViewById(ids[i]);
            assertTrue("field " + i + " is off screen", SignedInBackend.onScreen(field));
            assertEquals(main.getString(hints[i]), String.valueOf(field.getHint()));
        }
        assertEquals(main.getString(R.string.contact_send), ((TextView) dialog.findViewById(R.id.btn_action_label)).getText().toString());
        assertEquals(main.getString(R.string.close), ((TextView) dialog.findViewById(R.id.btn_action_close)).getText().toString());
        // The first send is made with every field empty.
        dialog.findViewById(R.id.btn_action_primary).performClick();
        TextInputLayout name = dialog.findViewById(R.id.contact_name_input);
        // Only the name field, the first one, is checked for an error; the other fields' errors
        // are not asserted.
        assertNotNull("an empty name is refused with the form's message", name.getError());
        String[] values = {"سارا", "sara@example.com", "شهر مه فصل ۳", "لطفا اضافه کنید"};
        // values[i] goes into the field ids[i], so name, email, subject and message each receive a
        // non-empty value.
        for (int i = 0; i < ids.length; i++) {
            ((TextInputLayout) dialog.findViewById(ids[i])).getEditText().setText(values[i]);
        }
        dialog.findViewById(R.id.btn_action_primary).performClick();
        // A closed dialog is the only sign of a successful send; the test allows up to 15 seconds
        // before failing.
        assertTrue("the request was not sent", SignedInBackend.await(() -> !dialog.isShowing(), 15_000));
    }
}
