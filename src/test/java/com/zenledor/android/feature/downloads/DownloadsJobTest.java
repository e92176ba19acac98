package com.zenledor.android.feature.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.RadioButton;
import com.zenledor.android.feature.player.PlayerPresenter;
import androidx.recyclerview.widget.RecyclerView;
import com.zenledor.android.feature.watch.WatchActivity;
import org.robolectric.shadows.ShadowStatFs;
import android.os.Environment;
import android.provider.MediaStore;
import org.robolectric.Robolectric;
import app.download2.DownloadEntity;
import app.links.MediaItem;
import com.zenledor.android.R;
import com.zenledor.android.feature.links.LinksActivity;
import com.zenledor.android.feature.links.LinksActivityTest;
import com.zenledor.android.feature.links.LinksViewState.LoadState;
import com.zenledor.android.SignedInBackend;
import container.AppContainer;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stubs.backend.BackendServer;

/** Download in the app from the links screen: WorkManager runs the worker, the file lands, the list shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadsJobTest {

    private BackendServer server;
    private MediaStoreStandIn mediaStore;

    @Before
    public void setUp() throws Exception {
        server = SignedInBackend.startOnWifi();
        // Free room on shared storage (Robolectric reports 0 bytes for a volume nobody registered).
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The download rows, read off the main thread as Room requires. */
    static List<DownloadEntity> downloads() throws Exception {
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(
                () -> AppContainer.getInstance().getDownloadManager().getDownloadDao().getAllParts()).get();
    }

    @Test
    public void linkDownloadsAndIsListed() throws Exception {
        LinksActivity links = LinksActivityTest.open(MediaItem.movie("101", "سفر به شمال"));
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().state == LoadState.READY, 15_000));
        links.onLinkInfo(links.state().visibleLinks.get(0).link);
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.optionsContainer);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick(); // download in the app
        assertTrue(SignedInBackend.await(() -> "DONE".equals(status()), 20_000));
        DownloadEntity done = downloads().get(0);
        assertEquals(mediaStore.length(Uri.parse(done.tempPath)), done.startedAt); // downloadedBytes column
        assertTrue(done.startedAt > 0);

        // The downloads screen lists it beside the download queued on the website; play opens the
        // watch screen on the local file.
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class,
                DownloadsActivity.createIntent(links)).setup().get();
        RecyclerView list = screen.findViewById(R.id.results_list);
        assertTrue(SignedInBackend.await(() -> list.getAdapter().getItemCount() == 2, 10_000));
        assertEquals("site", downloads().get(1).source);
        screen.onActionClick(done, DownloadRowState.ButtonAction.PLAY);
        assertTrue(SignedInBackend.await(() -> shadowOf(screen).peekNextStartedActivity() != null, 10_000));
        Intent watch = shadowOf(screen).getNextStartedActivity();
        assertEquals(WatchActivity.class.getName(), watch.getComponent().getClassName());
        WatchActivity player = Robolectric.buildActivity(WatchActivity.class, watch).setup().get();
        java.lang.reflect.Field presenter = WatchActivity.class.getDeclaredField("player");
        presenter.setAccessible(true);
        assertEquals(done.tempPath, ((PlayerPresenter) presenter.get(player)).getPlayerEngine().getPlayer()
                .getCurrentMediaItem().localConfiguration.uri.toString());

        // Remove it with its file.
        screen.onActionClick(done, DownloadRowState.ButtonAction.DELETE);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((RadioButton) confirm.findViewById(R.id.radioDeleteFiles)).setChecked(true);
        confirm.findViewById(R.id.info_dialog_positive_container).performClick();
        assertTrue(SignedInBackend.await(() -> !"DONE".equals(status()), 10_000));
        assertEquals(0, mediaStore.length(Uri.parse(done.tempPath)));
    }

    private static String status() {
        try {
            List<DownloadEntity> all = downloads();
            return all.isEmpty() || all.get(0).id != 1 ? null : all.get(0).status;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
