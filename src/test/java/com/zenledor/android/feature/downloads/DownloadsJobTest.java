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
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING) // the link test counts on a fresh store
public class DownloadsJobTest {

    private BackendServer server;
    private MediaStoreStandIn mediaStore;

    // Workers wait at this gate while it is shut, so a download can be paused or cancelled before its worker runs.
    private final List<Runnable> held = new java.util.ArrayList<>();
    private final boolean[] open = {true};

    @Before
    public void setUp() throws Exception {
        // WorkManager and the container are static: both are built afresh for this test's app, the container
        // after WorkManager so its downloads run through the gate.
        java.util.concurrent.Executor gate = r -> {
            synchronized (held) { if (!open[0]) { held.add(r); return; } }
            new Thread(r).start();
        };
        androidx.work.impl.constraints.trackers.Trackers.setInstance(null);
        androidx.work.Configuration work = new androidx.work.Configuration.Builder().setExecutor(gate).build();
        androidx.work.impl.WorkManagerImpl.setDelegate(new androidx.work.impl.WorkManagerImpl(
                org.robolectric.RuntimeEnvironment.getApplication(), work,
                new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(work.getTaskExecutor())));
        java.lang.reflect.Field container = AppContainer.class.getDeclaredField("instance");
        container.setAccessible(true);
        container.set(null, null);
        AppContainer.init(org.robolectric.RuntimeEnvironment.getApplication());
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

    /** Issue 14: the notification's pause stops the worker, the screen's resume finishes it, its cancel removes another. */
    @Test
    public void notificationPausesAndCancelsAndScreenResumes() throws Exception {
        synchronized (held) { open[0] = false; }
        LinksActivity links = LinksActivityTest.open(MediaItem.movie("101", "سفر به شمال"));
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().state == LoadState.READY, 15_000));
        long first = startDownload(links, 0, -1);

        DownloadActionReceiver.buildPendingIntent(links, "com.zenledor.android.download.PAUSE", first).send();
        assertTrue(SignedInBackend.await(() -> "PAUSED".equals(statusOf(first)), 10_000));
        assertEquals(androidx.work.WorkInfo.State.CANCELLED, androidx.work.WorkManager.getInstance(links)
                .getWorkInfosForUniqueWork("download-" + first).get().get(0).getState());
        synchronized (held) { open[0] = true; held.forEach(r -> new Thread(r).start()); held.clear(); }

        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class,
                DownloadsActivity.createIntent(links)).setup().get();
        screen.onActionClick(rows().stream().filter(d -> d.id == first).findFirst().get(), DownloadRowState.ButtonAction.RESUME);
        assertTrue(SignedInBackend.await(() -> "DONE".equals(statusOf(first)), 20_000));

        synchronized (held) { open[0] = false; }
        long other = startDownload(links, 1, first);
        DownloadActionReceiver.buildPendingIntent(links, "com.zenledor.android.download.CANCEL", other).send();
        assertTrue(SignedInBackend.await(() -> statusOf(other) == null, 10_000));
        assertEquals(androidx.work.WorkInfo.State.CANCELLED, androidx.work.WorkManager.getInstance(links)
                .getWorkInfosForUniqueWork("download-" + other).get().get(0).getState());
    }

    /** Downloads the link in the app from its options sheet; returns the new row's id once it runs. */
    private static long startDownload(LinksActivity links, int link, long besides) throws Exception {
        links.onLinkInfo(links.state().visibleLinks.get(link).link);
        ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.optionsContainer)).getChildAt(0)).getChildAt(0).performClick();
        assertTrue(SignedInBackend.await(() -> rows().stream().anyMatch(d -> d.id != besides && "RUNNING".equals(d.status)), 20_000));
        return rows().stream().filter(d -> d.id != besides && "RUNNING".equals(d.status)).findFirst().get().id;
    }

    private static String statusOf(long id) {
        return rows().stream().filter(d -> d.id == id).map(d -> d.status).findFirst().orElse(null);
    }

    private static List<DownloadEntity> rows() {
        try {
            return downloads();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
