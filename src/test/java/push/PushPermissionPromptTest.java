package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.R;
import com.zenledor.android.WebViewActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import stubs.backend.BackendServer;

/** The notification permission prompt: a sheet, then the system request; not again within the week. */
@RunWith(RobolectricTestRunner.class)
public class PushPermissionPromptTest {

    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { server = SignedInBackend.startServer(); }

    @After public void tearDown() { server.stop(); }

    @Test
    public void sheetAsksForThePermissionOnceAWeek() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("url", server.baseUrl() + "web/terms")).setup().get();

        PushPermissionPrompt.maybeShowPrompt(screen);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull("the prompt sheet", sheet);
        TextView allow = sheet.findViewById(R.id.push_prompt_allow);
        assertTrue(SignedInBackend.onScreen(allow) && SignedInBackend.onScreen(sheet.findViewById(R.id.push_prompt_deny)));
        assertEquals(app.getString(R.string.push_prompt_allow), allow.getText().toString());
        allow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // The user denies: within the week the prompt is not shown again.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowDialog.reset();
        PushPermissionPrompt.maybeShowPrompt(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
