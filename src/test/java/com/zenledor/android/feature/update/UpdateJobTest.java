/*
 * Runs the update feature end to end under Robolectric against a BackendServer that each test
 * first tells which version to offer. The tests click the settings row to start a check and then
 * inspect the activity that gets started. On the optional path they find the UpdateCardView and
 * click its first button. The queued UpdateDownloadWorker is then either run by hand or run by a
 * WorkManager built for the test, and the APK is followed into the package installer. The forced
 * minimum and the WorkManager delegate are static, so tearDown resets both before it stops the
 * server.
 */
package com.zenledor.android.feature.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import com.zenledor.android.SignedInBackend;
import com.zenledor.android.SettingsActivity;
import container.AppContainer;
import java.io.File;
import java.lang.reflect.Field;
import app.json.JsonMapper;
import com.zenledor.android.network.model.update.UpdateVersion;
import okhttp3.OkHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.backend.BackendServer;

/** Job 4: the update check from the settings row, the optional prompt with its verified download and install, and the forced update. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpdateJobTest {

    /**
     * A new server for every test: setUp assigns it and tearDown stops it.
     */
    private BackendServer server;

    @Before public void setUp() throws Exception { server = SignedInBackend.startServer(); }

    @After public void tearDown() {
        // The forced minimum lives in the AppContainer singleton and outlives a test. The forced
        // test sets it, and without this clear every later test would be sent to
        // ForcedUpdateActivity.
        AppContainer.getInstance().getForcedUpdateState().clearForcedMin();
        // Drops the WorkManagerImpl installed by the installer test, so a later
        // WorkManager.getInstance is not bound to this test's application.
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        server.stop();
    }

    /**
     * Builds a SettingsActivity through its full lifecycle, clicks the row through the private
     * binding, and waits up to 15 s for an activity start. It uses peek, so the started intent
     * stays queued for the caller's getNextStartedActivity.
     */
    private static SettingsActivity checkFromTheSettingsRow() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        // The binding is private, so it is read by reflection; renaming that field makes
        // getDeclaredField throw NoSuchFieldException.
        Field binding = SettingsActivity.class.getDeclaredField("binding");
        binding.setAccessible(true);
        ((app.ui.binding.SettingsBinding) binding.get(settings)).eleventhRow.performClick();
        SignedInBackend.await(() -> shadowOf(settings).peekNextStartedActivity() != null, 15_000);
        return settings;
    }

    /**
     * Depth-first, pre-order search that returns the first Button in child order, or null when
     * there is none. Callers dereference the result directly, so a card without a button fails
     * with a NullPointerException.
     */
    private static Button firstButton(View view) {
        if (view instanceof Button) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = firstButton(((ViewGroup) view).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void optionalUpdateIsPromptedAndItsApkDownloadedToAppStorage() throws Exception {
        // The false flag leads to the optional prompt; the forced test passes true with the same
        // code and gets ForcedUpdateActivity instead.
        server.setUpdate(10300, "1.3.0", false);
        SettingsActivity settings = checkFromTheSettingsRow();
        Intent prompt = shadowOf(settings).getNextStartedActivity();
        assertEquals(UpdatePromptActivity.class.getName(), prompt.getComponent().getClassName());

        // The activity is built from the started intent itself, so it gets the same extras,
        // including update_version, which is read back below.
        UpdatePromptActivity activity = Robolectric.buildActivity(UpdatePromptActivity.class, prompt).setup().get();
        View card = activity.findViewById(android.R.id.content);
        // A one-element array lets the recursive findCard report its result; it stays null if no
        // card exists.
        View[] cardView = {null};
        findCard(card, cardView);
        firstButton(cardView[0]).performClick();
        // The download is queued as work for when the device is online; the test runs that work itself.
        java.util.List<androidx.work.WorkInfo> queued = new java.util.ArrayList<>();
        // Each poll appends whatever work carries the tag, and polling stops once the list is
        // non-empty, so element 0 is the first work found.
        assertTrue("the download was not queued", SignedInBackend.await(() -> {
            try {
                // tagFor(10300) ties the queued work to the offered version code; get() blocks on
                // the ListenableFuture for the query.
                queued.addAll(androidx.work.WorkManager.getInstance(activity).getWorkInfosByTag(UpdateDownloadWorker.tagFor(10300)).get());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !queued.isEmpty();
        }, 15_000));
        // The worker's input is rebuilt from the prompt's update_version JSON under the keys url,
        // code, sha256 and size. It must match what the worker reads, or doWork sees missing
        // values.
        UpdateVersion version = new JsonMapper().fromJson(prompt.getStringExtra("update_version"), UpdateVersion.class);
        androidx.work.Data input = new androidx.work.Data.Builder().putString("url", version.url).putInt("code", version.code)
                .putString("sha256", version.sha256).putLong("size", version.size).build();
        // The parameters are built by hand: id and tags from the queued work, run attempt 0,
        // separate single-thread executors and the default factory. The lambda is a progress
        // callback that returns an already completed future, so any progress report the worker
        // makes returns at once.
        androidx.work.WorkerParameters params = new androidx.work.WorkerParameters(queued.get(0).getId(), input,
                queued.get(0).getTags(), new androidx.work.WorkerParameters.RuntimeExtras(), 0,
                java.util.concurrent.Executors.newSingleThreadExecutor(),
                new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(java.util.concurrent.Executors.newSingleThreadExecutor()),
                androidx.work.WorkerFactory.getDefaultWorkerFactory(), (context, id, data) -> {
                    androidx.work.impl.utils.futures.SettableFuture<Void> done = androidx.work.impl.utils.futures.SettableFuture.create();
                    done.set(null);
                    return done;
                }, null);
        UpdateDownloadWorker worker = new UpdateDownloadWorker(activity.getApplicationContext(), params);
        // doWork runs off the main looper on its own thread, and get() waits for it. A result that
        // is not Success makes the cast on the next line throw, which fails the test.
        androidx.work.ListenableWorker.Result result = java.util.concurrent.Executors.newSingleThreadExecutor().submit(worker::doWork).get();
        File apk = new File(((androidx.work.ListenableWorker.Result.Success) result).getOutputData().getString("path"));
        // The file must be exactly the per-version path inside the app's download directory.
        assertEquals(ApkDownloader.apkFile(ApkDownloader.getDownloadDir(activity), 10300), apk);
        // Hashes the file on disk again and compares it with the SHA-256 the server advertised.
        assertEquals(version.sha256, InstallCheck.sha256Of(apk));
        activity.finish();
        // The prompt must have set RESULT_OK by the time it finishes.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // A download whose SHA-256 differs from the server's is not kept.
        File dir = new File(activity.getCacheDir(), "tampered");
        try {
            // download must throw DownloadException. If it returns, the AssertionError below is
            // raised, and the catch does not swallow it because it is not a DownloadException.
            ApkDownloader.download(new OkHttpClient(), version.url, 10300, "0".repeat(64), 0, dir, (done, total) -> true);
            throw new AssertionError("a download with the wrong SHA-256 was kept");
        } catch (ApkDownloader.DownloadException e) {
            assertEquals(ApkDownloader.DownloadError.HASH_MISMATCH, e.error);
        }
        // After a hash mismatch, no file may remain at the per-version path.
        assertFalse(ApkDownloader.apkFile(dir, 10300).exists());
    }

    @Test
    public void checkedDownloadGoesToTheInstallerAndOnItsFailureToTheInstallerScreen() throws Exception {
        // A phone on Wi-Fi, and WorkManager built for this test's app, so the queued download runs by itself.
        SignedInBackend.onWifi();
        // Clears the constraint trackers bound to an earlier test's application, so the new
        // WorkManagerImpl builds its trackers for this one.
        androidx.work.impl.constraints.trackers.Trackers.setInstance(null);
        androidx.work.Configuration work = new androidx.work.Configuration.Builder().build();
        // With this delegate, WorkManager.getInstance returns an instance whose executor really
        // runs the enqueued download; tearDown removes it again.
        androidx.work.impl.WorkManagerImpl.setDelegate(new androidx.work.impl.WorkManagerImpl(RuntimeEnvironment.getApplication(),
                work, new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(work.getTaskExecutor())));
        server.setUpdate(10300, "1.3.0", false);
        UpdatePromptActivity prompt = Robolectric.buildActivity(UpdatePromptActivity.class,
                shadowOf(checkFromTheSettingsRow()).getNextStartedActivity()).setup().get();
        // The path the download will be written to, known in advance so that archive info can be
        // registered for it.
        File apk = ApkDownloader.apkFile(ApkDownloader.getDownloadDir(prompt), 10300);
        // What the system reads from an APK of this app at the offered version (the stand-in serves an empty archive).
        android.content.pm.PackageInfo archive = new android.content.pm.PackageInfo();
        archive.packageName = prompt.getPackageName();
        archive.setLongVersionCode(10300);
        shadowOf(prompt.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        // Makes canRequestPackageInstalls report true for this app.
        shadowOf(prompt.getPackageManager()).setCanRequestPackageInstalls(true);
        // A one-element array lets the anonymous callback record its result. It stays false unless
        // a session finishes with success true.
        boolean[] committed = {false};
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().registerSessionCallback(new android.content.pm.PackageInstaller.SessionCallback() {
            public void onCreated(int id) { }
            public void onBadgingChanged(int id) { }
            public void onActiveChanged(int id, boolean active) { }
            public void onProgressChanged(int id, float progress) { }
            public void onFinished(int id, boolean success) { committed[0] = success; }
        });
        View[] card = {null};
        findCard(prompt.findViewById(android.R.id.content), card);
        firstButton(card[0]).performClick();

        // Robolectric's installer answers the committed session without a status, which the app takes as a failure.
        assertTrue("no installer screen", SignedInBackend.await(() -> shadowOf(prompt).peekNextStartedActivity() != null, 20_000));
        assertTrue("the checked APK never went to an installer session", committed[0]);
        Intent view = shadowOf(prompt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // The data must be the FileProvider URI for the same APK under the authority packageName +
        // ".fileprovider"; a different file or authority gives a different URI.
        assertEquals(androidx.core.content.FileProvider.getUriForFile(prompt, prompt.getPackageName() + ".fileprovider", apk), view.getData());
    }

    /**
     * Depth-first search that keeps overwriting out[0], so the last UpdateCardView in traversal
     * order wins. It does not descend into a card it has matched.
     */
    private static void findCard(View view, View[] out) {
        if (view instanceof UpdateCardView) out[0] = view;
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findCard(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void mainScreenShowsWhatsNewAfterAnUpdateAndClaimsItsGift() throws Exception {
        // Claiming the gift needs a signed-in account, which is logged out again at the end.
        SignedInBackend.signIn();
        server.setUpdate(10200, "1.2.0", false);
        // The 7 given here is the value the expected message formats below through versionLabel.
        server.setGift("demo", 7);
        // The process start of the first run after an update from 1.1.0.
        AppContainer.getInstance().getPreferenceStore().putInt("update_last_run_code", 10100);
        // Runs only after the stored code is set, so it sees 10100 as the last run's version.
        AppContainer.getInstance().getUpdateChecker().trackVersionChange();
        com.zenledor.android.MainActivity main = Robolectric.buildActivity(com.zenledor.android.MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.zenledor.android.MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        // The exact success message, so the dialog text must contain the claimed gift and not just
        // any what's-new text.
        String gift = main.getString(com.zenledor.android.R.string.update_gift_success, app.util.TextFormatter.versionLabel(7));
        // Polls the latest dialog until it is showing and its whole view text contains the
        // message.
        assertTrue("no what's new with the claimed gift", SignedInBackend.await(() -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && textOf(d.getWindow().getDecorView()).contains(gift);
        }, 15_000));
        // Once shown, what's new must not be offered again.
        assertFalse(AppContainer.getInstance().getUpdateChecker().shouldShowWhatsNew());
        // The AuthStore lives in the singleton, so the sign-in would otherwise carry into later
        // tests.
        AppContainer.getInstance().getAuthStore().logout();
    }

    /**
     * A TextView, which includes a Button, returns its own text. A group joins its children's text
     * depth-first with a newline after each child, so contains() still finds a message held by one
     * view.
     */
    private static String textOf(View view) {
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(textOf(((ViewGroup) view).getChildAt(i))).append('\n');
        return out.toString();
    }

    @Test
    public void forcedUpdateFromTheRowOrAnUpdateRequiredAnswerReplacesTheScreen() throws Exception {
        // The true flag makes the offered update forced.
        server.setUpdate(10300, "1.3.0", true);
        SettingsActivity settings = checkFromTheSettingsRow();
        assertEquals(ForcedUpdateActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The settings screen finishes itself once the forced screen starts.
        assertTrue(settings.isFinishing());
        assertTrue(AppContainer.getInstance().getForcedUpdateState().isForcedUpdate());

        // Any other call the server refuses with update_required forces the update too.
        AppContainer.getInstance().getForcedUpdateState().clearForcedMin();
        // A fresh screen in the foreground that the forced screen must replace.
        SettingsActivity other = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        // The Retrofit call runs synchronously on a background thread and get() waits for it. The
        // update_required answer then has to reach the foreground screen on its own.
        java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> AppContainer.getInstance().getApiClientFactory()
                .getApiRetrofit().create(com.zenledor.android.network.apis.SessionApi.class).state().execute()).get();
        assertTrue(SignedInBackend.await(() -> shadowOf(other).peekNextStartedActivity() != null, 15_000));
        assertEquals(ForcedUpdateActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        // The forced minimum equals the code the server offers, 10300.
        assertEquals(10300, AppContainer.getInstance().getForcedUpdateState().getForcedMin());
    }
}
