/*
 * Tests the continue-watching and history screens, signed in under the SignedInBackend rule. setUp
 * puts the device on a validated network and installs a fresh WorkManager, so sync work
 * constrained to CONNECTED actually runs. Progress is seeded either locally through
 * WatchSyncStore.saveProgress or remotely through WatchApi.progress. The tests then open the
 * screens, poll adapter counts with await, and read the server's side through serverRows. The
 * watch store sits in the AppContainer singleton, so tests that count rows clear it first.
 */
package com.zenledor.android.lists;

import static com.zenledor.android.SignedInBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zenledor.android.SignedInBackend.onScreen;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import androidx.work.impl.constraints.trackers.Trackers;
import app.watch.EpisodeProgress;
import app.watch.WatchSyncStore;
import com.zenledor.android.network.model.watch.WatchBatchBody;
import java.util.List;
import watch.WatchMapper;
import com.zenledor.android.R;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.network.apis.WatchApi;
import container.AppContainer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import watch.StreamKey;

/** Continue watching and history, signed in as the demo account against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WatchListsJobTest {

    @Rule public final SignedInBackend backend = new SignedInBackend();

    @Before
    public void setUp() throws Exception {
        // The device is on a validated network, which WorkManager's CONNECTED constraint asks for.
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A capabilities object with VALIDATED, attached to the active network.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
        // WorkManager and its constraint trackers are static: a test run before this one left them bound to its app.
        Trackers.setInstance(null);
        Configuration work = new Configuration.Builder().build();
        // Installed before every test, so WorkManager.getInstance returns an instance bound to
        // this test's application.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), work,
                new WorkManagerTaskExecutor(work.getTaskExecutor())));
    }

    /**
     * Saves local progress for a movie at 600 000 of 3 600 000, one sixth of the way. The title is
     * a fixed prefix plus the id.
     */
    private static void played(String id) {
        AppContainer.getInstance().getWatchSyncStore().saveProgress(new StreamKey("movie", id, 0),
                new WatchSyncStore.ProgressRecord("عنوان " + id, null, null, "direct", 0, 0, 0, 5), 600_000, 3_600_000);
    }

    /**
     * Asks the server for up to 50 continue-watching rows and counts them; a missing body throws.
     */
    private static int serverRows() throws Exception {
        return AppContainer.getInstance().getApiClientFactory().createApi(WatchApi.class)
                .continueWatching(50).execute().body().items.size();
    }

    @Test
    public void playbackProgressIsListedSyncedAndRemoved() throws Exception {
        // What the player reports when it saves its position.
        played("101");

        ContinueWatchingActivity screen = Robolectric.buildActivity(ContinueWatchingActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.continue_watching_recycler);
        assertTrue("the saved progress never showed", await(() -> list.getAdapter().getItemCount() == 1));
        // Any failed call counts as not yet, so a failing request is retried until await gives up.
        assertTrue("the progress never reached the server", await(() -> {
            try { return serverRows() == 1; } catch (Exception e) { return false; }
        }));

        WatchHistoryActivity history = Robolectric.buildActivity(WatchHistoryActivity.class).setup().get();
        RecyclerView historyList = history.findViewById(R.id.watch_history_recycler);
        assertTrue("the history never listed it", await(() -> historyList.getAdapter().getItemCount() == 1));

        // One removal must empty both screens. The server is then checked once, without polling.
        AppContainer.getInstance().getWatchRepository().removeItem("movie", "101");
        assertTrue("the removed row stayed", await(() -> list.getAdapter().getItemCount() == 0
                && historyList.getAdapter().getItemCount() == 0));
        assertEquals(0, serverRows());
    }

    @Test
    public void rowsFromTheServerAreListedAndClearAllEmptiesBoth() throws Exception {
        // A row another device of the account wrote.
        EpisodeProgress other = new EpisodeProgress();
        other.type = "movie";
        other.id = "102";
        other.position = 600;
        other.duration = 3600;
        other.updatedAt = System.currentTimeMillis();
        AppContainer.getInstance().getApiClientFactory().createApi(WatchApi.class)
                .progress(new WatchBatchBody(WatchMapper.toRows(List.of(other)), other.updatedAt)).execute();

        ContinueWatchingActivity screen = Robolectric.buildActivity(ContinueWatchingActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.continue_watching_recycler);
        assertTrue("the server's row never showed", await(() -> list.getAdapter().getItemCount() == 1));

        // The clear button opens a dialog, and its positive container confirms the clear.
        screen.findViewById(R.id.continue_watching_clear_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.info_dialog_positive_container).performClick();
        assertTrue("the rows stayed", await(() -> list.getAdapter().getItemCount() == 0));
        assertTrue("the server kept its rows", await(() -> {
            try { return serverRows() == 0; } catch (Exception e) { return false; }
        }));
    }

    @Test
    public void aSeriesRowNamesItsEpisodeShowsItsProgressAndOpensWhereItStopped() throws Exception {
        // Cleared first, so the single row counted below is this test's own.
        AppContainer.getInstance().getWatchRepository().clearAll();
        // Episode 2 of season 1, half watched.
        AppContainer.getInstance().getWatchSyncStore().saveProgress(new StreamKey("series", "201", 0),
                new WatchSyncStore.ProgressRecord("شهر مه", null, null, "direct", 7, 1, 2, 5), 1_200_000, 2_400_000);
        ContinueWatchingActivity screen = Robolectric.buildActivity(ContinueWatchingActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.continue_watching_recycler);
        // getChildCount counts laid-out rows rather than adapter items, so getChildAt(0) is a real
        // view.
        assertTrue(await(() -> list.getChildCount() == 1));
        View row = list.getChildAt(0);
        assertTrue("the row is off screen", onScreen(row));
        String subtitle = ((TextView) row.findViewById(R.id.subtitle_text)).getText().toString();
        assertTrue(subtitle, subtitle.startsWith("فصل ۱ قسمت ۲"));
        ProgressBar progress = row.findViewById(R.id.progress_bar);
        assertTrue("the progress is a spinner", onScreen(progress) && !progress.isIndeterminate());
        // 1 200 000 of 2 400 000 is half, so the bar must show 500 * max / 1000: 500 for a max of
        // 1000, 50 for a max of 100, using integer division.
        assertEquals(500 * progress.getMax() / 1000, progress.getProgress());

        row.performClick();
        // The click starts the details screen with the id 201 and resume set to true.
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals("201", details.getStringExtra("id"));
        assertTrue(details.getBooleanExtra("resume", false));
    }

    @Test
    public void aHistoryCardIsRemovedByItsLabelledControlAndTheEmptyHistorySaysSo() throws Exception {
        // The app's watch store outlives a test: start from an empty history.
        AppContainer.getInstance().getWatchRepository().clearAll();
        // Saves one movie, 104, so the history holds exactly one card.
        played("104");
        WatchHistoryActivity history = Robolectric.buildActivity(WatchHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.watch_history_recycler);
        // Waits for both the item count and a laid-out child, so the card's view can be read.
        assertTrue("the history never listed it", await(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1));
        TextView remove = list.getChildAt(0).findViewById(R.id.watch_history_remove);
        assertTrue(onScreen(remove));
        assertEquals(history.getString(R.string.watch_history_remove), remove.getText().toString());

        remove.performClick();
        View empty = history.findViewById(R.id.empty_view);
        assertTrue("the empty history was not shown", await(() -> onScreen(empty)));
        // The list content must be hidden while the empty view shows.
        assertEquals(View.GONE, history.findViewById(R.id.watch_history_content).getVisibility());
        // The empty view's text must start with the empty-history title.
        assertTrue(((TextView) empty).getText().toString().startsWith(history.getString(R.string.empty_watch_history_title)));
    }
}
