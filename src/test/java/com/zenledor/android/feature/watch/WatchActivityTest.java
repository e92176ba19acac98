package com.zenledor.android.feature.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import androidx.media3.exoplayer.ExoPlayer;
import app.links.MediaItem;
import com.zenledor.android.feature.player.PlayerPresenter;
import com.zenledor.android.feature.links.LinksActivity;
import com.zenledor.android.feature.links.LinksActivityTest;
import com.zenledor.android.feature.links.LinksViewState.LoadState;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.network.apis.WatchApi;
import container.AppContainer;
import org.robolectric.android.controller.ActivityController;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Playback as the links screen starts it: the chosen stream plays in ExoPlayer and its progress reaches the backend.server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WatchActivityTest {

    @Rule public final SignedInBackend backend = new SignedInBackend(true);

    private static int watchHistory(WatchApi api) {
        try {
            return api.history(1).execute().body().items().size();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void chosenLinkIsPreparedInThePlayer() throws Exception {
        LinksActivity links = LinksActivityTest.open(MediaItem.movie("101", "سفر به شمال"));
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().state == LoadState.READY, 15_000));
        Intent intent = LinksActivityTest.playInApp(links, links.state().visibleLinks.get(0));

        ActivityController<WatchActivity> controller = Robolectric.buildActivity(WatchActivity.class, intent).setup();
        WatchActivity watch = controller.get();
        java.lang.reflect.Field presenter = WatchActivity.class.getDeclaredField("player");
        presenter.setAccessible(true);
        ExoPlayer player = ((PlayerPresenter) presenter.get(watch)).getPlayerEngine().getPlayer();
        assertEquals(1, player.getMediaItemCount());
        assertEquals("/media/link/1001.wav", player.getCurrentMediaItem().localConfiguration.uri.getPath());

        // Once it played, leaving the screen saves the position and the sync sends it to the backend.server.
        PlayerPresenter engine = (PlayerPresenter) presenter.get(watch);
        assertTrue(SignedInBackend.await(engine::isPlaybackStarted, 10_000));
        controller.pause().stop();
        WatchApi api = AppContainer.getInstance().getApiClientFactory().createApi(WatchApi.class);
        assertTrue(SignedInBackend.await(() -> watchHistory(api) > 0, 15_000));
    }
}
