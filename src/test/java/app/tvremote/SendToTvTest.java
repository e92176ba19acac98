/*
 * Pairs a TV to the signed-in account, sends a link to it from the links screen, and then drives
 * it from the phone. The test dismisses the first-send hint and pauses through the mini bar. It
 * then seeks forward from the remote panel. Every later step waits on TvRemoteController's
 * LiveData state or polls the server, because the playback changes happen asynchronously.
 */
package app.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import app.links.MediaItem;
import com.zenledor.android.R;
import com.zenledor.android.feature.links.LinksActivity;
import com.zenledor.android.feature.links.LinksActivityTest;
import com.zenledor.android.feature.links.LinksViewState.LoadState;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.network.apis.DevicesApi;
import com.zenledor.android.network.apis.PairApi;
import com.zenledor.android.network.apis.TvRemoteApi;
import container.AppContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stubs.backend.BackendServer;

/** Play on TV from the links screen with a paired TV, then the phone's mini bar shows and pauses what the TV plays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SendToTvTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The platform creates the manifest's providers before the app; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // The server is started on Wi-Fi and signed in, so the APIs below are already
        // authenticated.
        server = SignedInBackend.startOnWifi();
        // A TV of the account, paired with the code it shows.
        AppContainer container = AppContainer.getInstance();
        // Pairing takes two calls: the code is fetched through PairApi, then handed to
        // DevicesApi.pairTv, which must not answer with an error.
        String code = container.getApiClientFactory().createApi(PairApi.class).code().execute().body().code;
        assertFalse(container.getApiClientFactory().createApi(DevicesApi.class).pairTv(code, null).execute().body().isError());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void linkSentToThePairedTvIsShownAndControlledOnThePhone() throws Exception {
        LinksActivity links = LinksActivityTest.open(MediaItem.movie("101", "سفر به شمال"));
        // The visible links are filled in only once the state reaches READY, so get(0) below would
        // fail before that.
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().state == LoadState.READY, 15_000));
        LinksActivityTest.pickPlayer(links, links.state().visibleLinks.get(0).link, 3); // TV, fourth choice

        TvRemoteController remote = AppContainer.getInstance().getTvRemoteController();
        // The hint dialog and the mini bar come after the controller reports ready, so this wait
        // comes before both.
        assertTrue(SignedInBackend.await(() -> remote.getStateLiveData().getValue().isReady(), 10_000));
        // The first send shows where to open the link on the TV; ticked "don't show again", its copy button copies it.
        android.app.Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals(links.getString(R.string.get_safe),
                ((android.widget.TextView) hint.findViewById(R.id.label_title)).getText().toString());
        ((android.widget.CheckBox) hint.findViewById(R.id.label_checkbox)).setChecked(true);
        com.zenledor.android.Taps.tap(hint.findViewById(R.id.continue_button), links.getString(R.string.skip));
        android.content.ClipboardManager clipboard = links.getSystemService(android.content.ClipboardManager.class);
        assertEquals(server.baseUrl().replaceFirst("^http://", "") + "tv", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The flag is written after the tap, so it is polled for up to 2 seconds; if it never
        // becomes true, the hint would show on the next send.
        assertTrue("the hint will show again", SignedInBackend.await(() -> AppContainer.getInstance().getPreferenceStore().getBoolean("tv_url_hint_hidden"), 2_000));
        View bar = links.findViewById(R.id.tv_mini_toggle);
        assertTrue(SignedInBackend.await(() -> SignedInBackend.onScreen(bar), 5_000));
        assertEquals("playing", remote.getStateLiveData().getValue().report.state);

        bar.performClick();
        // The pause goes through the server and back, so the state is polled until the report
        // reads "paused".
        assertTrue(SignedInBackend.await(() -> "paused".equals(remote.getStateLiveData().getValue().report.state), 10_000));

        // The bar opens the remote panel, whose seek forward moves the TV's player on by one step.
        View root = (View) bar.getParent();
        while (!root.hasOnClickListeners()) root = (View) root.getParent();
        root.performClick();
        android.widget.TextView forward = ShadowDialog.getLatestDialog().findViewById(R.id.tv_control_seek_forward);
        assertEquals(links.getString(R.string.tv_remote_seek_forward), forward.getText().toString());
        forward.performClick();
        TvRemoteApi api = AppContainer.getInstance().getApiClientFactory().createApi(TvRemoteApi.class);
        // The position must equal exactly one SEEK_STEP after a single tap on seek forward.
        assertTrue(SignedInBackend.await(() -> tvPosition(api) == TvPlaybackHelper.SEEK_STEP, 10_000));
    }

    /** Where the TV's player stands, as the stand-in's tv/remote reports it. */
    private static double tvPosition(TvRemoteApi api) {
        // The IOException is rethrown unchecked so this method can be called inside the await
        // lambda.
        try {
            return api.remote().execute().body().report.pos;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
