/*
 * Registers the install against a local BackendServer, then checks that a configuration request
 * carries the install id, a nonce and a 64-character signature header. It then checks that the
 * configuration fetched through SettingsRepository ends up in AppSettings. Each test gets its own
 * server, and the server URL has to be in the settings before anything builds a request.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.api.SettingsRepository;

import com.zenledor.android.network.apis.ConfigurationApi;
import com.zenledor.android.network.model.config.Configuration;

import container.AppContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.Request;
import retrofit2.Response;
import stubs.backend.BackendServer;

/**
 * The network half of the start, against the server stand-in: the install registers, every API
 * request is then signed with its id, and the configuration reaches the app settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedRequestTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        // The server is started first and its base URL is read back from it, so the settings point
        // at whatever address it actually bound.
        server = new BackendServer(0).start();
        AppContainer.getInstance().getAppSettings().setServerUrl(server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void registeredInstallSignsTheConfigurationRequest() throws Exception {
        AppContainer container = AppContainer.getInstance();
        // Registration has to come first: the install id it stores is what the signed headers
        // below are checked against.
        assertTrue(container.getInstallRegistrar().ensureRegistered(null));
        String installId = container.getInstallStore().getInstallId();
        assertNotNull(installId);

        // execute() runs the call on this thread, so the sent request can be inspected right away
        // through raw().request().
        Response<Configuration> raw = container.getApiClientFactory().getApiRetrofit()
                .create(ConfigurationApi.class).getConfigurationData().execute();
        Request sent = raw.raw().request();
        assertEquals(installId, sent.header("X-Install-Id"));
        assertNotNull(sent.header("X-Nonce"));
        assertEquals(64, sent.header("X-Signature").length());

        // A one-slot array lets the anonymous callback hand its result out, since it can only
        // capture effectively final locals.
        final Object[] result = new Object[1];
        new SettingsRepository(container.getApiClientFactory().getApiRetrofit(), container.getAppSettings())
                .fetchConfiguration(new ApiCallback<Configuration>() {
                    @Override public void onSuccess(Configuration config) { result[0] = config; }
                    @Override public void onError(LoadError error) { result[0] = error; }
                });
        // At most 200 rounds of 20 ms, about 4 seconds; idling the main looper delivers callbacks
        // posted to it, and the loop stops as soon as a result lands.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The message is the result's string, so a failure shows the LoadError instead of just
        // false.
        assertTrue(String.valueOf(result[0]), result[0] instanceof Configuration);
        // The landing URL sits under the server's base URL only if the fetched configuration was
        // written into AppSettings.
        assertTrue(container.getAppSettings().getLandingUrl().startsWith(server.baseUrl()));
    }
}
