/*
 * Tests that the settings' terms row opens the in-app web page at the terms URL from the
 * configuration, against a BackendServer started per test. setUp points the app's server URL at
 * it, so the fetched configuration carries terms under the server's base URL. The test follows the
 * intent from SettingsActivity into a fresh WebViewActivity and checks the loaded URL and the
 * chrome client. It then drives the page's error path by calling onPageError directly and checks
 * that the reload button hides the error view and loads the terms URL again.
 */
package com.zenledor.android;

import static com.zenledor.android.SignedInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import container.AppContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.backend.BackendServer;

/** The in-app web page, opened from the settings' terms row with the URL the configuration names. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WebViewActivityTest {

    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = new BackendServer(0).start();
        // Must come before the configuration fetch so the app requests it from this server.
        AppContainer.getInstance().getAppSettings().setServerUrl(server.baseUrl());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void termsRowOpensTheTermsPage() throws Exception {
        SignedInBackend.fetchConfiguration();
        AppContainer container = AppContainer.getInstance();
        String terms = container.getAppSettings().getTermsUrl();
        // The message shows the URL when it does not point at this server.
        assertTrue(terms, terms.startsWith(server.baseUrl()));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The tap is expected to start exactly one activity, the web page, which is built from
        // that intent.
        settings.findViewById(R.id.tenth_row).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertNotNull(next);

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView web = page.findViewById(R.id.webView);
        assertEquals(terms, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebChromeClient() instanceof com.zenledor.android.utils.BrowserChromeClient);

        // A failed load gives way to the error view, whose button reloads the page.
        page.onPageError(-2, "net::ERR_NAME_NOT_RESOLVED", terms);
        // The error view appears after a short main-looper pass, so the clock is advanced before
        // checking it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertTrue(SignedInBackend.onScreen(page.findViewById(R.id.viewError)));
        assertTrue(SignedInBackend.onScreen(page.findViewById(R.id.buttonReload)));
        assertEquals(page.getString(R.string.webview_reload), ((android.widget.TextView) page.findViewById(R.id.textReload)).getText().toString());
        assertFalse(web.isShown());
        // Loading a blank page first makes the last check meaningful; otherwise the terms URL
        // would already be the last one loaded before the reload.
        web.loadUrl("about:blank");
        page.findViewById(R.id.buttonReload).performClick();
        assertEquals(android.view.View.GONE, page.findViewById(R.id.viewError).getVisibility());
        assertTrue(web.isShown());
        assertEquals(terms, shadowOf(web).getLastLoadedUrl());
    }
}
