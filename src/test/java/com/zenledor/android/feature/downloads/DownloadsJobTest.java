/*
 * Drives the in-app download flow end to end under Robolectric. Each test opens the links screen
 * against the signed-in stub backend, starts downloads through its sheets, and then polls the Room
 * download rows and WorkManager's unique work. setUp rebuilds WorkManager on a gated executor,
 * clears the static container and database instances by reflection, and registers
 * MediaStoreStandIn. Every test therefore starts with an empty download table, and files are
 * written to a temporary folder. Shutting the gate holds workers back, so pause, cancel and the
 * download window can act on a row that is RUNNING before any bytes move.
 */
package com.zenledor.android.feature.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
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

    /**
     * Started on Wi-Fi in setUp and stopped in tearDown; tests tune its paid state, media length
     * and range delay before downloading.
     */
    private BackendServer server;
    /**
     * The provider the downloads are written to unless a folder was picked; its length reads a
     * row's file size for assertions.
     */
    private MediaStoreStandIn mediaStore;

    // Workers wait at this gate while it is shut, so a download can be paused or cancelled before its worker runs.
    private final List<Runnable> held = new java.util.ArrayList<>();
    /**
     * A one-element array so the executor lambda can read it while tests flip it; it is only read
     * or written while holding held.
     */
    private final boolean[] open = {true};

    @Before
    public void setUp() throws Exception {
        // WorkManager, the container and the downloads store are static: all are built afresh for this test's
        // app (a store left from an earlier test keeps its rows), the container after WorkManager so its
        // downloads run through the gate.
        java.util.concurrent.Executor gate = r -> {
            // The check and the add share the lock with the tests' flip-and-drain, so no runnable
            // can be added after the gate reopens and then be left in the list.
            synchronized (held) { if (!open[0]) { held.add(r); return; } }
            // Each task gets its own thread, so one blocking worker never holds up another.
            new Thread(r).start();
        };
        // Clears the static constraint trackers so they are made again for this test's application
        // rather than reused from an earlier test.
        androidx.work.impl.constraints.trackers.Trackers.setInstance(null);
        androidx.work.Configuration work = new androidx.work.Configuration.Builder().setExecutor(gate).build();
        // Makes a WorkManager built on the gate the static instance that WorkManager.getInstance
        // returns; it has to be in place before AppContainer.init below.
        androidx.work.impl.WorkManagerImpl.setDelegate(new androidx.work.impl.WorkManagerImpl(
                org.robolectric.RuntimeEnvironment.getApplication(), work,
                new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(work.getTaskExecutor())));
        java.lang.reflect.Field container = AppContainer.class.getDeclaredField("instance");
        container.setAccessible(true);
        // Nulling both static singletons makes the init below build a fresh container and
        // downloads database for this test's application.
        container.set(null, null);
        java.lang.reflect.Field store = com.zenledor.android.data.local.downloads.DownloadsDatabase.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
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
        // Blocks the caller on get until the query ends; a failure comes back wrapped in an
        // ExecutionException.
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(
                () -> AppContainer.getInstance().getDownloadManager().getDownloadDao().getAll()).get();
    }

    @Test
    public void linkDownloadsAndIsListed() throws Exception {
        LinksActivity links = LinksActivityTest.open(MediaItem.movie("101", "سفر به شمال"));
        // Link rows exist only once the state is READY, and clickDownload reads visibleLinks from
        // that state.
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().state == LoadState.READY, 15_000));
        clickDownload(links, 0);
        // A new download of a link that is not dubbed says the download started.
        TextView[] started = new TextView[1];
        // The assignment inside the lambda keeps the snackbar's text view so it can be compared by
        // identity after the second click.
        assertTrue(SignedInBackend.await(() -> (started[0] = links.findViewById(com.google.android.material.R.id.snackbar_text)) != null, 10_000));
        assertEquals(links.getString(R.string.download_started), started[0].getText().toString());
        // status() reads only the row with id 1, which is this test's first download.
        assertTrue(SignedInBackend.await(() -> "DONE".equals(status()), 20_000));
        DownloadEntity done = downloads().get(0);
        assertEquals(mediaStore.length(Uri.parse(done.contentUri)), done.downloadedBytes); // downloadedBytes column
        assertTrue(done.downloadedBytes > 0);
        // The same link again is not queued twice, and no new snackbar says a download started.
        clickDownload(links, 0);
        // A plain 1.5 s pause: the condition never holds, so await returns only at its timeout,
        // giving a duplicate time to appear.
        SignedInBackend.await(() -> false, 1_500);
        // Counted by source so the download the backend reports from the website is left out of
        // the count.
        assertEquals(1, downloads().stream().filter(d -> "app".equals(d.source)).count());
        // Still the first snackbar's view, so no new snackbar replaced it.
        assertSame(started[0], links.findViewById(com.google.android.material.R.id.snackbar_text));

        // The downloads screen lists it beside the download queued on the website; play opens the
        // watch screen on the local file.
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class,
                DownloadsActivity.createIntent(links)).setup().get();
        RecyclerView list = screen.findViewById(R.id.results_list);
        // Waits on both the adapter's items and the laid-out children, so the rows are bound
        // before they are inspected.
        assertTrue(SignedInBackend.await(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2, 10_000));
        // Rows come back with the app download first and the site one second.
        assertEquals("site", downloads().get(1).source);
        assertTrue(SignedInBackend.onScreen(list.getChildAt(0)) && SignedInBackend.onScreen(list.getChildAt(1)));
        assertEquals(screen.getString(R.string.downloads_filter_all), ((TextView) screen.findViewById(R.id.chip_first)).getText().toString());
        // The finished row, which had no subtitle to fetch, says it is done and nothing of subtitles.
        TextView finished = list.findViewHolderForAdapterPosition(shown(list).indexOf(done.id)).itemView.findViewById(R.id.rating_view);
        assertFalse(finished.getText().toString().contains(screen.getString(R.string.player_settings_subtitles)));

        // The filters: "done" lists the finished download, "stopped" the site one not yet started, a search the
        // titles holding it; "all" lists both again.
        screen.findViewById(R.id.chip_fourth).performClick();
        // shown reads the adapter's submitted list, so each filter is checked by row ids rather
        // than by views.
        assertTrue(SignedInBackend.await(() -> shown(list).equals(List.of(done.id)), 5_000));
        long site = downloads().get(1).id;
        screen.findViewById(R.id.chip_fifth).performClick();
        assertTrue(SignedInBackend.await(() -> shown(list).equals(List.of(site)), 5_000));
        screen.findViewById(R.id.chip_first).performClick();
        assertTrue(SignedInBackend.await(() -> shown(list).size() == 2, 5_000));
        ((android.widget.EditText) screen.findViewById(R.id.search_input)).setText("شمال");
        assertTrue(SignedInBackend.await(() -> shown(list).equals(List.of(done.id)), 5_000));
        // The player's local configuration points at the same content URI stored on the row.
        assertEquals(done.contentUri, playOffline(screen, done).uri.toString());

        // Remove it with its file.
        screen.onActionClick(done, DownloadRowState.ButtonAction.DELETE);
        // The latest dialog is the delete confirmation opened by the DELETE action.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((RadioButton) confirm.findViewById(R.id.radioDeleteFiles)).setChecked(true);
        // Confirming with the delete-files choice must remove the row and its file together.
        confirm.findViewById(R.id.info_dialog_positive_container).performClick();
        // Once the row with id 1 is gone the site row comes first and status() gives null, so the
        // wait ends whether the row is removed or leaves DONE.
        assertTrue(SignedInBackend.await(() -> !"DONE".equals(status()), 10_000));
        assertEquals(0, mediaStore.length(Uri.parse(done.contentUri)));
    }

    /**
     * Issue 14: the links screen's download sheet queues the season's episodes picked there, each downloads with its
     * subtitle in the chosen language, stored beside the video under the video's name, and playing one offline hands
     * that file to the player.
     */
    @Test
    public void sheetDownloadsEpisodesWithSubtitlesPlayedOffline() throws Exception {
        server.setPaid("demo", 30);
        // Set before the screen opens, so the downloads queued below fetch subtitles in this
        // language.
        new com.zenledor.android.core.config.SubtitlePrefs(AppContainer.getInstance().getPreferenceStore()).setSubtitleLanguageId(1);
        LinksActivity links = LinksActivityTest.open(MediaItem.series("201", "شهر مه", 2011, 1, "فصل اول", 0));
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().state == LoadState.READY, 15_000));
        View episodesButton = links.findViewById(R.id.backdrop_image); // the toolbar's download button
        assertTrue(SignedInBackend.onScreen(episodesButton));
        episodesButton.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's title names the series and the season it lists.
        String title = ((TextView) sheet.findViewById(2131363166)).getText().toString(); // BottomSheetDialogBuilder's title
        // The title is the assertion message so a failure shows it; the season number is formatted
        // through TextFormatter before matching.
        assertTrue(title, title.contains("شهر مه") && title.contains("فصل " + app.util.TextFormatter.format(1)) && !title.contains("قسمت"));
        View all = sheet.findViewById(R.id.auto_check_box);
        View loading = sheet.findViewById(R.id.loading_container);
        assertTrue(SignedInBackend.await(() -> loading.getVisibility() == View.GONE, 15_000)); // every episode's link is in
        // auto_check_box selects every episode listed in the sheet.
        all.performClick();
        sheet.findViewById(R.id.download_button).performClick();
        // rows() is read again on every poll; both episodes must exist and be DONE.
        assertTrue(SignedInBackend.await(() -> rows().size() == 2 && rows().stream().allMatch(d -> "DONE".equals(d.status)), 20_000));
        for (DownloadEntity done : rows()) {
            List<SubtitleFetcher.SubtitleSource> stored = SubtitleFetcher.parseSubtitles(done.subtitlesJson);
            assertEquals(1, stored.size());
            // The subtitle's stored display name is derived from the video's own display name,
            // index 0 and extension srt.
            assertEquals(FileNameUtil.subtitleFileName(displayName(links, done.contentUri), 0, "srt"), displayName(links, stored.get(0).url));
        }
        DownloadEntity first = rows().get(0);
        Uri subtitle = Uri.parse(SubtitleFetcher.parseSubtitles(first.subtitlesJson).get(0).url);
        try (java.io.InputStream file = links.getContentResolver().openInputStream(subtitle);
             java.io.InputStream served = new java.net.URL(server.baseUrl() + "media/sub/5101.srt").openStream()) {
            // The stored subtitle must be byte for byte what the backend serves for it.
            org.junit.Assert.assertArrayEquals(served.readAllBytes(), file.readAllBytes());
        }

        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class,
                DownloadsActivity.createIntent(links)).setup().get();
        // The player is given the stored subtitle file as its first subtitle configuration.
        assertEquals(subtitle, playOffline(screen, first).subtitleConfigurations.get(0).uri);
    }

    /** Issue 14: a folder chosen in the settings' folder picker receives the next download instead of MediaStore. */
    @Test
    public void chosenFolderReceivesTheDownload() throws Exception {
        // The platform's external storage documents authority, which the tree URI handed back by
        // the picker carries.
        String authority = "com.android.externalstorage.documents";
        DocumentTreeStandIn folder = Robolectric.setupContentProvider(DocumentTreeStandIn.class, authority);
        com.zenledor.android.SettingsActivity settings = Robolectric.buildActivity(com.zenledor.android.SettingsActivity.class).setup().get();
        settings.findViewById(R.id.row_one).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Hands the settings screen the tree URI as the picker's result, as if the user had chosen
        // the folder.
        shadowOf(settings).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(DocumentTreeStandIn.tree(authority)));

        LinksActivity links = LinksActivityTest.open(MediaItem.movie("101", "سفر به شمال"));
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().state == LoadState.READY, 15_000));
        clickDownload(links, 0);
        assertTrue(SignedInBackend.await(() -> "DONE".equals(status()), 20_000));
        DownloadEntity done = downloads().get(0);
        // The picked tree is saved on the row as its folder.
        assertEquals(DocumentTreeStandIn.tree(authority).toString(), done.folderUri);
        // The file was created inside the picked tree, not in MediaStore.
        assertEquals(authority, Uri.parse(done.contentUri).getAuthority());
        assertEquals(done.downloadedBytes, folder.length(Uri.parse(done.contentUri)));
        assertTrue(done.downloadedBytes > 0);
    }

    /** Issue 14: the notification's pause stops the worker, the screen's resume finishes it, its cancel removes another. */
    @Test
    public void notificationPausesAndCancelsAndScreenResumes() throws Exception {
        // Shut before the download starts, so its worker is held and the row can be paused before
        // it moves any bytes.
        synchronized (held) { open[0] = false; }
        LinksActivity links = LinksActivityTest.open(MediaItem.movie("101", "سفر به شمال"));
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().state == LoadState.READY, 15_000));
        // -1 matches no row id, so any RUNNING row counts as the new one.
        long first = startDownload(links, 0, -1);

        DownloadActionReceiver.buildPendingIntent(links, "com.zenledor.android.download.PAUSE", first).send();
        assertTrue(SignedInBackend.await(() -> "PAUSED".equals(statusOf(first)), 10_000));
        // Pausing must cancel the unique work as well as mark the row.
        assertTrue(SignedInBackend.await(() -> workState(links, first) == androidx.work.WorkInfo.State.CANCELLED, 10_000));
        // Reopens the gate, starts everything held meanwhile, and empties the list so later tasks
        // run at once.
        synchronized (held) { open[0] = true; held.forEach(r -> new Thread(r).start()); held.clear(); }

        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class,
                DownloadsActivity.createIntent(links)).setup().get();
        // RESUME gets the row as read now, which is PAUSED.
        screen.onActionClick(rows().stream().filter(d -> d.id == first).findFirst().get(), DownloadRowState.ButtonAction.RESUME);
        assertTrue(SignedInBackend.await(() -> "DONE".equals(statusOf(first)), 20_000));

        synchronized (held) { open[0] = false; }
        // Excludes the first row by id when picking out the new RUNNING one.
        long other = startDownload(links, 1, first);
        DownloadActionReceiver.buildPendingIntent(links, "com.zenledor.android.download.CANCEL", other).send();
        // Cancel deletes the row outright, and statusOf gives null for an id with no row.
        assertTrue(SignedInBackend.await(() -> statusOf(other) == null, 10_000));
        assertTrue(SignedInBackend.await(() -> workState(links, other) == androidx.work.WorkInfo.State.CANCELLED, 10_000));
    }

    /** Issue 14: with Wi-Fi only set, a download waits on a mobile network and runs on Wi-Fi, over the set connections. */
    @Test
    public void wifiOnlyWaitsForWifiAndPartsUseTheSetConnections() throws Exception {
        app.settings2.DownloadSettings settings = AppContainer.getInstance().getDownloadManager().getSettingsStore();
        settings.setDownloadWifiOnly(true);
        settings.setDownloadConnections(2);
        server.setMediaSeconds(1100); // 17.6 MB: three ranged parts (8 MiB at most each)
        server.setRangeDelay(300); // a slow server: the parts asked for together wait together
        // Set after the backend's Wi-Fi start, so the active network is now the metered mobile
        // one.
        onMobile();
        LinksActivity links = LinksActivityTest.open(MediaItem.movie("101", "سفر به شمال"));
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().state == LoadState.READY, 15_000));
        long id = startDownload(links, 0, -1);
        // No range request reaches the server within 1.5 s, so nothing ran on the metered network.
        assertFalse(SignedInBackend.await(() -> server.rangesAtOnce() > 0, 1_500));
        // The work sits ENQUEUED, waiting on its network constraint rather than failing.
        assertEquals(androidx.work.WorkInfo.State.ENQUEUED, workState(links, id));

        SignedInBackend.onWifi();
        assertTrue(SignedInBackend.await(() -> "DONE".equals(statusOf(id)), 30_000));
        DownloadEntity done = rows().stream().filter(d -> d.id == id).findFirst().get();
        assertEquals(2, server.rangesAtOnce()); // two of the three parts at a time
        try (java.io.InputStream file = links.getContentResolver().openInputStream(Uri.parse(done.contentUri));
             java.io.InputStream served = new java.net.URL(done.url).openStream()) {
            // The parts joined in the file must equal the whole media served at the row's URL.
            org.junit.Assert.assertArrayEquals(served.readAllBytes(), file.readAllBytes());
        }
    }

    /**
     * Issue 14: outside the download window a scheduled download waits for the alarm the app sets at the window's
     * start; the alarm starts it through the kick service; a queue pass once the window has closed holds a running
     * one back. The clock can't move under the test, so the window is moved instead.
     */
    @Test
    public void windowAlarmStartsWaitingDownloadsAndClosingHoldsRunningOnes() throws Exception {
        app.settings2.DownloadSettings settings = AppContainer.getInstance().getDownloadManager().getSettingsStore();
        // Read from the real clock; the test moves the window around it instead.
        java.util.Calendar clock = java.util.Calendar.getInstance();
        // Minutes since midnight, with every bound taken modulo 1440: at 23:30 now is 1410, so the
        // start becomes 30 (00:30) and the end 90 (01:30).
        int now = clock.get(java.util.Calendar.HOUR_OF_DAY) * 60 + clock.get(java.util.Calendar.MINUTE);
        settings.setDownloadScheduleEnabled(true);
        settings.setDownloadWindowStart((now + 60) % 1440);
        settings.setDownloadWindowEnd((now + 120) % 1440);
        LinksActivity links = LinksActivityTest.open(MediaItem.movie("101", "سفر به شمال"));
        assertTrue(SignedInBackend.await(() -> links.state() != null && links.state().state == LoadState.READY, 15_000));
        clickDownload(links, 0);
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf(links.getApplication().getSystemService(android.app.AlarmManager.class)); // the app sets it on its own context
        // Queueing outside the window sets an alarm instead of enqueuing work.
        assertTrue(SignedInBackend.await(() -> alarms.peekNextScheduledAlarm() != null, 10_000));
        long first = rows().get(0).id;
        assertEquals("QUEUED", statusOf(first));
        // null from workState: no unique work exists yet for this download.
        assertEquals(null, workState(links, first));
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        // Compared as minute of day, so the alarm's date doesn't matter.
        assertEquals((now + 60) % 1440, at.get(java.util.Calendar.HOUR_OF_DAY) * 60 + at.get(java.util.Calendar.MINUTE));

        // For example, with now at 600 the window runs from 570 to 630, so it is open.
        settings.setDownloadWindowStart((now + 1410) % 1440); // the window is open from half an hour ago
        settings.setDownloadWindowEnd((now + 30) % 1440);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Runs what the fired alarm delivered on the main looper, which starts the kick service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent kick = shadowOf(links.getApplication()).getNextStartedService();
        assertEquals(com.zenledor.android.feature.downloads.schedule.DownloadKickService.class.getName(), kick.getComponent().getClassName());
        // Robolectric only records started services, so the test creates the service and runs its
        // startCommand itself.
        Robolectric.buildService(com.zenledor.android.feature.downloads.schedule.DownloadKickService.class, kick).create().startCommand(0, 1);
        assertTrue(SignedInBackend.await(() -> "DONE".equals(statusOf(first)), 20_000));
        String title = links.getString(R.string.download_starting_title);
        // The download announced itself with a notification titled download_starting_title.
        assertTrue(shadowOf(links.getSystemService(android.app.NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> title.equals(n.extras.getString(android.app.Notification.EXTRA_TITLE))));

        // The gate is shut so the new download stays RUNNING with its worker held while the window
        // closes.
        synchronized (held) { open[0] = false; }
        long other = startDownload(links, 1, first);
        settings.setDownloadWindowStart((now + 60) % 1440); // the window has closed; the settings panel re-reads the queue
        settings.setDownloadWindowEnd((now + 120) % 1440);
        // reloadQueue makes the queue pass that checks the window against downloads already
        // running.
        AppContainer.getInstance().getDownloadManager().reloadQueue();
        // Held back: the row returns to QUEUED and its work is cancelled.
        assertTrue(SignedInBackend.await(() -> "QUEUED".equals(statusOf(other)), 10_000));
        assertTrue(SignedInBackend.await(() -> workState(links, other) == androidx.work.WorkInfo.State.CANCELLED, 10_000));
        assertTrue(alarms.peekNextScheduledAlarm() != null);
    }

    /** Plays the download from the downloads screen; returns what the watch screen's player plays. */
    private static androidx.media3.common.MediaItem.LocalConfiguration playOffline(DownloadsActivity screen, DownloadEntity done) throws Exception {
        // PLAY starts the watch screen; the test catches that intent and builds the activity
        // itself.
        screen.onActionClick(done, DownloadRowState.ButtonAction.PLAY);
        assertTrue(SignedInBackend.await(() -> shadowOf(screen).peekNextStartedActivity() != null, 10_000));
        Intent watch = shadowOf(screen).getNextStartedActivity();
        assertEquals(WatchActivity.class.getName(), watch.getComponent().getClassName());
        WatchActivity player = Robolectric.buildActivity(WatchActivity.class, watch).setup().get();
        // The current media item's local configuration holds the URI and the subtitle
        // configurations the player was given.
        return com.zenledor.android.feature.watch.WatchActivityTest.presenterOf(player).getPlayerEngine().getPlayer().getCurrentMediaItem().localConfiguration;
    }

    /** The ids of the rows the downloads list shows. */
    private static List<Long> shown(RecyclerView list) {
        // The adapter's current list, not the laid-out views, so rows scrolled off screen count
        // too.
        return ((DownloadAdapter) list.getAdapter()).getCurrentList().stream().map(d -> d.id).collect(java.util.stream.Collectors.toList());
    }

    /** The display name MediaStore holds for a stored file. */
    private static String displayName(android.content.Context context, String uri) {
        try (android.database.Cursor row = context.getContentResolver().query(Uri.parse(uri),
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
    }

    /** A validated mobile network, which Android counts as metered. */
    private static void onMobile() {
        android.net.ConnectivityManager cm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        // Both the NetworkInfo and the NetworkCapabilities are set, for callers reading either
        // one.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
        // No NOT_METERED capability is added, which is what leaves the network metered.
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attached to the active network, so capability lookups for it see cellular.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Picks "download in the app" in the link's options sheet. */
    private static void clickDownload(LinksActivity links, int link) throws Exception {
        // icon_view on the link's row opens that link's options sheet.
        LinksActivityTest.linkRow(links, links.state().visibleLinks.get(link).link).findViewById(R.id.icon_view).performClick();
        ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.optionsContainer)).getChildAt(0)).getChildAt(0).performClick();
    }

    /** Downloads the link in the app from its options sheet; returns the new row's id once it runs. */
    private static long startDownload(LinksActivity links, int link, long besides) throws Exception {
        clickDownload(links, link);
        // The row turns RUNNING even while its worker is held at a shut gate, so this returns
        // before any bytes move.
        assertTrue(SignedInBackend.await(() -> rows().stream().anyMatch(d -> d.id != besides && "RUNNING".equals(d.status)), 20_000));
        return rows().stream().filter(d -> d.id != besides && "RUNNING".equals(d.status)).findFirst().get().id;
    }

    /** The state of the download's work in WorkManager, or null when none was enqueued. */
    private static androidx.work.WorkInfo.State workState(android.content.Context context, long id) {
        try {
            // Looked up by the unique work name download-<id>, and the future is awaited here.
            List<androidx.work.WorkInfo> work = androidx.work.WorkManager.getInstance(context).getWorkInfosForUniqueWork("download-" + id).get();
            // Only the first WorkInfo under that name is read.
            return work.isEmpty() ? null : work.get(0).getState();
        } catch (Exception e) {
            // Checked exceptions are wrapped so the helper works inside await's lambdas.
            throw new IllegalStateException(e);
        }
    }

    /**
     * null when no row has this id, as after a cancel.
     */
    private static String statusOf(long id) {
        return rows().stream().filter(d -> d.id == id).map(d -> d.status).findFirst().orElse(null);
    }

    private static List<DownloadEntity> rows() {
        try {
            // Unchecked wrapper of downloads() for use inside lambdas.
            return downloads();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String status() {
        try {
            List<DownloadEntity> all = downloads();
            // Only the row with id 1, a test's first download, counts; an empty table, or one
            // whose first row has another id, gives null.
            return all.isEmpty() || all.get(0).id != 1 ? null : all.get(0).status;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
