/*
 * Drives the watch screen under Robolectric the way the links screen starts it. A title is opened
 * with LinksActivityTest and awaited until READY, and its first visible link becomes the intent
 * for WatchActivity. The player presenter is then read from a private field, and play() waits
 * until playback has started. Assertions read the ExoPlayer state, such as media item paths,
 * speed, track selection and position, together with the presenter's views. clickRow measures and
 * lays out a RecyclerView itself so that its rows exist in the test.
 */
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
import android.view.View;
import androidx.media3.common.C;
import androidx.recyclerview.widget.RecyclerView;
import app.player.PlaybackController;
import com.zenledor.android.R;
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

    /**
     * backend.server lets a test change what the server returns, such as paid status or media
     * length, before playing.
     */
    @Rule public final SignedInBackend backend = new SignedInBackend(true);

    /**
     * Counts the items on page 1 of the history. An IOException is rethrown unchecked so the
     * method can be used inside await lambdas.
     */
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
        // Always the first visible link; the quality test expects a second link, 1002, to exist
        // for the same title.
        Intent intent = LinksActivityTest.playInApp(links, links.state().visibleLinks.get(0));

        // The controller is kept so the test can drive pause and stop itself later.
        ActivityController<WatchActivity> controller = Robolectric.buildActivity(WatchActivity.class, intent).setup();
        WatchActivity watch = controller.get();
        PlayerPresenter engine = presenterOf(watch);
        ExoPlayer player = engine.getPlayerEngine().getPlayer();
        assertEquals(1, player.getMediaItemCount());
        assertEquals("/media/link/1001.wav", player.getCurrentMediaItem().localConfiguration.uri.getPath());

        // Once it played, leaving the screen saves the position and the sync sends it to the backend.server.
        assertTrue(SignedInBackend.await(engine::isPlaybackStarted, 10_000));
        // The sync is asynchronous, so the history is polled for up to 15 s rather than checked
        // once.
        controller.pause().stop();
        WatchApi api = AppContainer.getInstance().getApiClientFactory().createApi(WatchApi.class);
        assertTrue(SignedInBackend.await(() -> watchHistory(api) > 0, 15_000));
    }

    /** Starts the player on the first link of a title, as the links screen does, once it plays. */
    static PlayerPresenter play(MediaItem item) throws Exception {
        LinksActivity links = LinksActivityTest.open(item);
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().state == LoadState.READY, 15_000));
        Intent intent = LinksActivityTest.playInApp(links, links.state().visibleLinks.get(0));
        WatchActivity watch = Robolectric.buildActivity(WatchActivity.class, intent).setup().get();
        PlayerPresenter presenter = presenterOf(watch);
        assertTrue(SignedInBackend.await(presenter::isPlaybackStarted, 10_000));
        return presenter;
    }

    /** The watch screen's player presenter. */
    public static PlayerPresenter presenterOf(WatchActivity watch) throws Exception {
        // Reads the private field named player; renaming it breaks every test here.
        java.lang.reflect.Field field = WatchActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        return (PlayerPresenter) field.get(watch);
    }

    /** Clicks the first row of the settings list that the predicate accepts, once the list shows one. */
    private static void clickRow(RecyclerView list, java.util.function.Predicate<View> which) throws Exception {
        // A one-element array carries the found row out of the polling lambda.
        View[] row = new View[1];
        assertTrue(SignedInBackend.await(() -> {
            // Each poll measures at an exact width of 1000 and a height of at most 2000, then lays
            // out. Without this the list has no child views to search.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1000, list.getMeasuredHeight());
            for (int i = 0; i < list.getChildCount(); i++) {
                // Takes the first clickable child the predicate accepts. If none appears,
                // assertTrue fails before row[0] is used.
                if (list.getChildAt(i).isClickable() && which.test(list.getChildAt(i))) { row[0] = list.getChildAt(i); return true; }
            }
            return false;
        }, 10_000));
        row[0].performClick();
    }

    @Test
    public void settingsPanelSwitchesQualitySubtitleAndSpeed() throws Exception {
        PlayerPresenter presenter = play(MediaItem.movie("101", "سفر به شمال"));
        PlaybackController engine = presenter.getPlayerEngine();
        // The root view is searched because the settings panel is not inside the button.
        View screen = presenter.getViews().settingsButton.getRootView();

        // Quality: the other server's link replaces the playing one.
        presenter.getViews().settingsButton.performClick();
        RecyclerView list = screen.findViewById(R.id.playerSettingsList);
        // The one unselected row is the other quality, and choosing it should switch playback to
        // link 1002.
        clickRow(list, row -> !row.isSelected());
        assertTrue(SignedInBackend.await(() -> engine.getPlayer().getCurrentMediaItem().localConfiguration.uri.getPath().equals("/media/link/1002.wav"), 10_000));

        // Speed: the picked step becomes the player's playback speed.
        presenter.getViews().lockButton.performClick();
        android.view.ViewGroup speeds = screen.findViewById(R.id.speedGroup);
        speeds.getChildAt(speeds.getChildCount() - 1).performClick();
        // The expected speed is SPEED_STEPS at index childCount - 1, so the group's children must
        // follow the order of SPEED_STEPS.
        assertEquals(app.player2.FormatUtils.SPEED_STEPS[speeds.getChildCount() - 1], engine.getPlayer().getPlaybackParameters().speed, 0.001f);

        // Subtitle (a subscriber's title has them): "off" disables the text tracks, the subtitle row puts it on the media item.
        backend.server.setPaid("demo", 30);
        PlayerPresenter paid = play(MediaItem.movie("102", "آخرین نگهبان"));
        ExoPlayer player = paid.getPlayerEngine().getPlayer();
        // This button opens the list in which adapter position 0 turns text tracks off and
        // position 1 picks a subtitle.
        paid.getViews().nextButton.performClick();
        RecyclerView rows = paid.getViews().settingsButton.getRootView().findViewById(R.id.playerSettingsList);
        clickRow(rows, row -> rows.getChildAdapterPosition(row) == 0);
        assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        clickRow(rows, row -> rows.getChildAdapterPosition(row) == 1);
        // Position 1 removes text from the disabled track types and also puts a subtitle
        // configuration under /media/sub/ on the media item.
        assertTrue(!player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertTrue(player.getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).uri.getPath().startsWith("/media/sub/"));

        // Audio: the panel's title says audio, and the count beside it counts its rows without calling them subtitles.
        paid.getPlaybackController().hidePanel();
        paid.getViews().fullscreenButton.performClick();
        View panel = paid.getViews().settingsButton.getRootView();
        assertEquals(panel.getContext().getString(R.string.player_settings_audio),
                ((android.widget.TextView) panel.findViewById(R.id.modeTitle)).getText().toString());
        String count = ((android.widget.TextView) panel.findViewById(R.id.countLabel)).getText().toString();
        assertTrue(count, !count.contains(panel.getContext().getString(R.string.player_settings_subtitles)));
    }

    @Test
    public void controlsAreOnScreenWithTheirWordsAndTheLockLocksThePlayer() throws Exception {
        // Makes the served media 600 s long, so that seeks and the duration checks have room.
        backend.server.setMediaSeconds(600);
        PlayerPresenter presenter = play(MediaItem.movie("101", "سفر به شمال"));
        com.zenledor.android.feature.player.PlayerViewHolder views = presenter.getViews();
        View screen = views.settingsButton.getRootView();
        // No next-episode card stands over a title that has no next episode.
        assertTrue(!SignedInBackend.onScreen(screen.findViewById(R.id.cancel_button_03a7)));
        androidx.media3.ui.PlayerView playerView = screen.findViewById(R.id.playerView);
        // Forces the controls to show; onScreen is then awaited because it may not hold right
        // away.
        playerView.showController();
        assertTrue(SignedInBackend.await(() -> SignedInBackend.onScreen(views.settingsButton), 5_000));
        android.content.Context context = screen.getContext();
        // labels and buttons are parallel arrays: buttons[i] must be on screen with exactly the
        // text of labels[i].
        int[] labels = {R.string.player_quality_button, R.string.player_settings_subtitles, R.string.player_settings_audio, R.string.player_speed_title};
        View[] buttons = {views.settingsButton, views.nextButton, views.fullscreenButton, views.lockButton};
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(SignedInBackend.onScreen(buttons[i]));
            assertEquals(context.getString(labels[i]), ((android.widget.TextView) buttons[i]).getText().toString());
        }
        assertTrue(SignedInBackend.onScreen(screen.findViewById(R.id.exo_play_pause)));

        // The lock covers the player and hides its controls until it is undone.
        views.brightnessPanel.performClick();
        View lock = screen.findViewById(R.id.surfaceContainer);
        assertTrue(SignedInBackend.await(() -> SignedInBackend.onScreen(lock) && !playerView.isControllerFullyVisible(), 5_000));
        // Returns true because the player was locked; afterwards the overlay is GONE.
        assertTrue(presenter.unlockIfLocked());
        assertEquals(View.GONE, lock.getVisibility());
    }

    @Test
    public void doubleTapOnTheRightHalfSeeksForward() throws Exception {
        backend.server.setMediaSeconds(600);
        PlayerPresenter presenter = play(MediaItem.movie("101", "سفر به شمال"));
        ExoPlayer player = presenter.getPlayerEngine().getPlayer();
        View playerView = presenter.getViews().settingsButton.getRootView().findViewById(R.id.playerView);
        // A duration above 120 s keeps a forward jump from 60 s inside the media.
        assertTrue(SignedInBackend.await(() -> player.getDuration() > 120_000, 10_000));
        // Paused so the position does not move between the seek and the assertion.
        player.pause();
        player.seekTo(60_000);
        // Two taps on the forward button's side, at three quarters of the width and above the middle buttons.
        float x = playerView.getWidth() * 0.75f, y = playerView.getHeight() * 0.3f;
        // Two taps with downs at 1000 and 1100 ms and each up 50 ms after its down, so they are
        // 100 ms apart. obtain takes downTime, eventTime, action, x, y and metaState.
        for (long down : new long[] {1000, 1100}) {
            for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                android.view.MotionEvent event = android.view.MotionEvent.obtain(down, action == android.view.MotionEvent.ACTION_UP ? down + 50 : down, action, x, y, 0);
                playerView.dispatchTouchEvent(event);
                event.recycle();
            }
        }
        // 60 000 plus the jump gives 75 000, so one double tap must move forward exactly 15 s.
        assertEquals(75_000, player.getCurrentPosition());
    }

    @Test
    public void nextEpisodeControlPlaysTheFollowingEpisode() throws Exception {
        PlayerPresenter presenter = play(MediaItem.series("202", "کلاس خنده", 2021, 1, "", 0));
        ExoPlayer player = presenter.getPlayerEngine().getPlayer();
        // Episode 1 of the series plays link 3101, and the next episode is expected on 3102.
        assertEquals("/media/link/3101.wav", player.getCurrentMediaItem().localConfiguration.uri.getPath());
        View next = presenter.getViews().subtitleButton; // shown once the season says a next episode exists
        assertTrue(SignedInBackend.await(() -> next.getVisibility() == View.VISIBLE, 10_000));
        // The title line names the episode that comes next.
        String coming = presenter.getViews().speedLabel.getText().toString();
        assertTrue(coming, coming.contains("قسمت " + app.util.TextFormatter.format(2)));
        next.performClick();
        assertTrue(SignedInBackend.await(() -> "/media/link/3102.wav".equals(
                presenter.getPlayerEngine().getPlayer().getCurrentMediaItem().localConfiguration.uri.getPath()), 10_000));
    }
}
