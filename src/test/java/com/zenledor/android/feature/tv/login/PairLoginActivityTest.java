/*
 * Robolectric tests drive the TV pairing screen against a backend server started fresh for each
 * test. The screen must show a six-digit code and a QR image, renew them after expiry, and sign in
 * once the code is approved. Each test builds the activity and waits for a code. It then acts on
 * the server, either by expiring codes or by making the phone's login and approval calls itself
 * through post. The screen polls on the main looper's clock, so the tests move that clock forward
 * in half-second steps.
 */
package com.zenledor.android.feature.tv.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.gson.JsonParser;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.R;
import com.zenledor.android.feature.tv.TvMainActivity;
import container.AppContainer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.backend.BackendServer;

/** Job 8: the TV shows a pairing code and QR, and signs in once a phone approves that code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PairLoginActivityTest {

    /**
     * Replaced in setUp before every test and stopped in tearDown; post appends "api/v1/" directly
     * to its base URL.
     */
    private BackendServer server;

    @Before public void setUp() throws Exception { server = SignedInBackend.startServer(); }

    /**
     * Logging out first leaves the shared AppContainer auth store signed out for the next test,
     * since the approval test ends signed in.
     */
    @After public void tearDown() { AppContainer.getInstance().getAuthStore().logout(); server.stop(); }

    /** The phone's side, straight to the stand-in: the demo account signs in and approves the code. */
    private String post(String path, String token, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/v1/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The login call passes null and sends no header; the pairing approval sends the phone's
        // session token so the server knows which account approves.
        if (token != null) c.setRequestProperty("X-Session-Token", token);
        try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        // Reading the reply is what completes the request; an error status makes getInputStream
        // throw, which fails the test.
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /**
     * Keeps only digit characters, so spacing in the shown code doesn't matter: "123 456" gives
     * "123456".
     */
    private static String digits(TextView view) {
        StringBuilder out = new StringBuilder();
        for (char c : view.getText().toString().toCharArray()) if (Character.isDigit(c)) out.append(Character.digit(c, 10));
        return out.toString();
    }

    /** Runs the main looper's clock on (the view model polls every 3 s) until the condition holds or 50 s pass. */
    private static boolean idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 500 ms cover 50 s of looper time, about 16 polls at 3 s; the short real
        // sleep gives other threads time to answer a poll before the next check.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void expiredCodeIsRenewedOnceByItselfThenByTheRefreshButton() throws Exception {
        PairLoginActivity tv = Robolectric.buildActivity(PairLoginActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PairLoginActivity.class)).setup().get();
        TextView code = tv.findViewById(R.id.code_text);
        ImageView qr = tv.findViewById(R.id.qr_image);
        assertTrue("no code shown", SignedInBackend.await(() -> digits(code).length() == 6, 15_000));
        assertTrue(SignedInBackend.onScreen(code) && SignedInBackend.onScreen(qr));
        String first = digits(code);
        // Kept by reference so assertNotSame can show that a new QR drawable was set, not only a
        // new code.
        Object firstQr = qr.getDrawable();

        // The status poll reports the code expired: the screen fetches a new code and QR by itself.
        server.expirePairCodes();
        assertTrue("expired code not renewed", idleUntil(() -> digits(code).length() == 6 && !digits(code).equals(first)));
        assertNotSame(firstQr, qr.getDrawable());
        // The first renewal happens by itself, so the refresh button stays hidden.
        assertEquals(View.GONE, tv.findViewById(R.id.refresh_button).getVisibility());

        // A second expiry waits for the viewer: the refresh button asks for a new code.
        String second = digits(code);
        server.expirePairCodes();
        View refresh = tv.findViewById(R.id.refresh_button);
        assertTrue("no refresh offered", idleUntil(() -> refresh.getVisibility() == View.VISIBLE));
        assertEquals(tv.getString(R.string.pair_status_expired), ((TextView) tv.findViewById(R.id.status_text)).getText().toString());
        // The refresh button says what it does and holds the focus, so the remote's center key asks for a new code.
        assertEquals(tv.getString(R.string.pair_refresh_qr), ((TextView) tv.findViewById(R.id.refresh_label)).getText().toString());
        // Outside touch mode, requestFocus works as it would under a remote control.
        com.zenledor.android.feature.tv.Dpad.leaveTouchMode();
        refresh.requestFocus();
        assertTrue(SignedInBackend.onScreen(refresh) && refresh.isFocused());
        com.zenledor.android.feature.tv.Dpad.press(refresh, android.view.KeyEvent.KEYCODE_DPAD_CENTER);
        // The new code must differ from the second one, and the button hides again once the code
        // arrives.
        assertTrue("refresh brought no code", SignedInBackend.await(() -> digits(code).length() == 6 && !digits(code).equals(second), 15_000));
        assertEquals(View.GONE, refresh.getVisibility());
    }

    @Test
    public void approvedCodeSignsTheTvInAndOpensItsHome() throws Exception {
        PairLoginActivity tv = Robolectric.buildActivity(PairLoginActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PairLoginActivity.class)).setup().get();
        TextView code = tv.findViewById(R.id.code_text);
        assertTrue("no code shown", SignedInBackend.await(() -> digits(code).length() == 6, 15_000));
        assertNotNull("no QR drawn", ((ImageView) tv.findViewById(R.id.qr_image)).getDrawable());

        // Signs in as the demo account the way a phone would and takes the session token from the
        // JSON reply.
        String phone = JsonParser.parseString(post("login_application", null, "email=demo&password=demo1234"))
                .getAsJsonObject().get("session_token").getAsString();
        // Approves the code currently on the TV with the phone's session.
        post("tv/pair", phone, "code=" + digits(code));

        // The view model polls every 3 s on the main looper's clock.
        for (int i = 0; i < 100 && shadowOf(tv).peekNextStartedActivity() == null; i++) {
            // Same stepping as idleUntil, but it stops as soon as the activity has started another
            // activity.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertNotNull("pairing never went on", shadowOf(tv).peekNextStartedActivity());
        // getNextStartedActivity consumes the intent peeked at above, and that intent must open
        // the TV home.
        assertEquals(TvMainActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppContainer.getInstance().getAuthStore().isLoggedIn());
    }
}
