/*
 * Drives one update card from its version through download and install. bindCard picks one of
 * three modes: download, external link, or refresh. The download is enqueued on a shared single
 * background thread, and WorkManager updates drive the card's progress, finish and failure states.
 * A finished file is accepted only when its SHA-256 matches the version, and it is installed once
 * the prompt is accepted and the install permission is granted. Install outcomes come back through
 * UpdateEvents and are filtered by sequence. The presenter observes the activity lifecycle so
 * onResume can continue an install that was waiting for the permission.
 */
package com.zenledor.android.feature.update;

import analytics.events.AnalyticsEventBuilder;
import analytics.events.AnalyticsTracker;
import app.settings2.PreferenceStore;
import app.util.UiThread;
import container.AppContainer;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.work.Data;
import androidx.work.WorkInfo;

import com.zenledor.android.R;
import com.zenledor.android.network.model.update.UpdateVersion;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Binds a version card to the download and install flow. */
final class UpdateCardPresenter implements DefaultLifecycleObserver {
    /** Background work for enqueueing and verifying downloads. */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private final AppCompatActivity activity;
    private final UpdateCardView card;
    private final PreferenceStore preferences;

    /**
     * Starts as the constructor's version; startDownload replaces it with a version resolved after
     * a NOT_FOUND error, and findMatchingWork then follows the new code's tag.
     */
    private UpdateVersion version;
    /**
     * A file that is waiting for the install permission. While it is non-null, onDownloadFinished
     * does not start another install, and onResume retries it once the permission is granted.
     */
    private File pendingInstallFile;
    /**
     * Set only after a hash match; cleared again on a mismatch or on a verification that is not
     * OK.
     */
    private File downloadedFile;
    /**
     * Sequence of the last install event handled; events at or below it are ignored.
     */
    private long lastProgressTime;
    /**
     * Set by the first primary tap. It decides whether a failed download shows an error and
     * whether a finished download installs on its own.
     */
    private boolean promptAccepted;
    /**
     * Limits the fallback installer intent to one attempt per presenter.
     */
    private boolean fallbackShown;

    /** Maps a download failure to user-visible text (nullable => generic). */
    static int errorMessageFor(ApkDownloader.DownloadError error) {
        // A null error, like any unmapped error, gives the generic download-failed text.
        if (error == null) {
            return R.string.update_download_failed;
        }
        switch (error) {
            case NO_SPACE:
                return R.string.update_no_space;
            case HASH_MISMATCH:
                // A hash mismatch is shown with the install-conflict text, not the download text.
                return R.string.update_install_conflict;
            default:
                return R.string.update_download_failed;
        }
    }

    UpdateCardPresenter(AppCompatActivity activity, UpdateCardView card,
            UpdateVersion version) {
        this.activity = activity;
        this.card = card;
        this.version = version;
        this.preferences = AppContainer.getInstance().getPreferenceStore();
        // The constructor seeds the sequence from the live data's current value. For example, if
        // that event has sequence 7, the replay of event 7 on observe is ignored and only 8 or
        // higher is handled.
        UpdateEvents.UpdateEvent lastProgress = UpdateEvents.getEvents().getValue();
        this.lastProgressTime = lastProgress == null ? 0 : lastProgress.sequence;
        // Registration is what makes onResume run, and with it the retry after returning from the
        // permission settings.
        activity.getLifecycle().addObserver(this);
        bindCard();
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        // Back from the permission settings: continue the install once allowed.
        File file = pendingInstallFile;
        if (file != null && !ApkInstaller.needsInstallPermission(activity)) {
            installOrRequestPermission(file);
        }
    }

    private void bindCard() {
        UpdateInfo2 link = version == null
                ? null : UpdateInfo2.fromVersion(version, false, false, 6);
        card.setOnSiteLink(link == null
                ? null
                : resolveSiteLink(link));
        // A downloadable version gets the download button and both observers. A version with only
        // an external URL gets an install-style button that opens the link, with the separate site
        // link removed. Anything else gets a refresh button.
        if (link != null && (link.isDownloadable || link.externalUrl != null)) {
            if (link.isDownloadable) {
                card.setOnPrimary(this::onPrimaryClicked);
                // Download progress and install results.
                UpdateDownloadWorker.workInfoFor(activity).observe(activity,
                        this::onWorkInfoChanged);
                UpdateEvents.getEvents().observe(activity,
                        this::onInstallProgress);
            } else {
                card.setOnSiteLink(null);
                card.showInstall();
                card.setOnPrimary(v -> onSiteLinkClicked(link, v));
            }
        } else {
            card.showRefresh();
            card.setOnPrimary(this::onRefreshClicked);
        }
    }

    private void onRefreshClicked(View v) {
        refreshUpdateInfo();
    }

    private void onSiteLinkClicked(UpdateInfo2 link, View v) {
        UpdateCardView.openSiteLink(activity, link.externalUrl);
    }

    private void onPrimaryClicked(View v) {
        onInstallRequested();
    }

    /** Primary tap: install a downloaded file, or (re)start the download. */
    private void onInstallRequested() {
        // The acceptance event is tracked only on the first tap, since promptAccepted stays true
        // afterwards.
        if (!promptAccepted && version != null) {
            AnalyticsTracker.track(AnalyticsEventBuilder.create("update_prompt")
                    .putParam("version", (long) version.code)
                    .putParam("accepted", Boolean.TRUE));
        }
        promptAccepted = true;
        File file = downloadedFile;
        // A file still on disk is reused; if it is missing or was never downloaded, the download
        // starts again.
        if (file != null && file.exists()) {
            installOrRequestPermission(downloadedFile);
        } else {
            startDownload(version);
        }
    }

    private void startDownload(UpdateVersion version) {
        if (version == null) {
            return;
        }
        this.version = version;
        // The card shows 0% at once, before the background task has even enqueued the work.
        card.setDownloading(0);
        // Only the application context is captured by the background task, not the activity.
        Context app = activity.getApplicationContext();
        executor.execute(
                () -> enqueueDownload(app, version));
    }

    /**
     * Installs the file, asking for the install permission first when it is
     * missing; the explanation dialog is shown only once.
     */
    private void installOrRequestPermission(File apk) {
        UpdateVersion current = version;
        if (current == null) {
            return;
        }
        // Without the permission, the file is parked in pendingInstallFile and the method returns,
        // so no install is attempted.
        if (ApkInstaller.needsInstallPermission(activity)) {
            pendingInstallFile = apk;
            // This flag shows the explanation dialog on the first request only. Later requests go
            // straight to the system settings screen.
            if (preferences.getBoolean("update_perm_explained")) {
                openInstallPermission();
            } else {
                preferences.putBoolean("update_perm_explained", true);
                UpdateDialog.show(activity, this::openInstallPermission);
            }
            return;
        }
        pendingInstallFile = null;
        // Installation and verification run on the executor, and the result is delivered back on
        // the main thread.
        card.showReady();
        executor.execute(() -> verifyDownloadedFile(apk, current));
    }

    private void openInstallPermission() {
        try {
            // Failures to launch settings, such as a missing settings activity, land in the catch
            // as a RuntimeException and become an install-failed error.
            activity.startActivity(
                    ApkInstaller.unknownSourcesSettingsIntent(activity));
        } catch (RuntimeException e) {
            card.setError(R.string.update_install_failed);
        }
    }

    private void onWorkInfoChanged(List<WorkInfo> infos) {
        WorkInfo info = findMatchingWork(infos);
        if (info == null) {
            return;
        }
        switch (info.getState()) {
            case ENQUEUED:
            case BLOCKED:
                // Queued and blocked work both pass -1 instead of a percentage.
                card.setDownloading(-1);
                break;
            case RUNNING:
                card.setDownloading(progressPercent(info.getProgress()));
                break;
            case SUCCEEDED:
                onDownloadFinished(info.getOutputData().getString("path"),
                        info.getOutputData().getString("sha256"));
                break;
            case FAILED:
                // Show the error only once the prompt was accepted.
                if (promptAccepted) {
                    onDownloadError(UpdateDownloadWorker.errorOf(info));
                    break;
                }
                //$FALL-THROUGH$
            default:
                // Also covers CANCELLED and any other state not listed above.
                card.showIdle();
                break;
        }
    }

    /** A finished download whose hash matches -> READY, and install when accepted. */
    private void onDownloadFinished(String path, String sha256) {
        File apk = path == null ? null : new File(path);
        UpdateVersion current = version;
        String hash = current == null ? null : current.sha256;
        // Any missing piece, or hashes that differ apart from letter case, resets to idle and
        // forgets the file. For example, "AB12" matches "ab12".
        if (apk == null || !apk.exists() || sha256 == null || hash == null
                || !sha256.equalsIgnoreCase(hash)) {
            downloadedFile = null;
            card.showIdle();
            return;
        }
        downloadedFile = apk;
        card.showReady();
        // With a file already waiting for the permission, this check avoids asking for it a second
        // time.
        if (promptAccepted && pendingInstallFile == null) {
            installOrRequestPermission(apk);
        }
    }

    private void onDownloadError(ApkDownloader.DownloadError error) {
        UpdateVersion current = version;
        // NOT_FOUND triggers a lookup for a downloadable version. Because resolveDownload looks up
        // each code only once, a second NOT_FOUND for the same code ends in onNoUpdate and the
        // download-failed error.
        if (error == ApkDownloader.DownloadError.NOT_FOUND && current != null) {
            // Look up a downloadable version and download that one.
            card.showChecking();
            AppContainer.getInstance().getUpdateChecker().resolveDownload(
                    current, new UpdateChecker.UpdateDecisionListener() {
                        @Override
                        public void onUpdate(UpdateVersion found) {
                            // Restarts the whole download for the found version, which also
                            // becomes the presenter's version.
                            startDownload(found);
                        }

                        @Override
                        public void onNoUpdate() {
                            card.setError(R.string.update_download_failed);
                        }
                    });
            return;
        }
        card.setError(errorMessageFor(error));
    }

    /** Re-checks for updates; recreates the activity on success. */
    private void refreshUpdateInfo() {
        card.showChecking();
        AppContainer.getInstance().getUpdateChecker().checkRequiresUpdate(
                this::onPermissionResult);
    }

    private void onPermissionResult(boolean available) {
        // The check can finish after the activity has started finishing; in that case the result
        // is dropped.
        if (activity.isFinishing()) {
            return;
        }
        if (available) {
            // Recreating the activity rebuilds the card from the freshly stored update info.
            activity.recreate();
        } else {
            card.setError(R.string.update_download_failed);
        }
    }

    private void onInstallProgress(UpdateEvents.UpdateEvent event) {
        // For example, with lastProgressTime 7, an event of sequence 7 or lower is skipped and an
        // event of sequence 8 is handled.
        if (event == null || event.sequence <= lastProgressTime) {
            return;
        }
        lastProgressTime = event.sequence;
        switch (event.result) {
            case CONFLICT:
            case FAILED:
                card.setError(R.string.update_install_failed);
                break;
            case FALLBACK:
                File apk = downloadedFile;
                // The installer intent is tried once, with the downloaded file. No file, an
                // earlier fallback, or a failed launch shows install-failed instead.
                if (apk == null || fallbackShown
                        || !ApkInstaller.openInstallerIntent(activity, apk)) {
                    card.setError(R.string.update_install_failed);
                }
                // Set even when the attempt failed, so any later fallback goes straight to the
                // error.
                fallbackShown = true;
                break;
            case STORAGE:
                card.setError(R.string.update_no_space);
                break;
            case ABORTED:
                // An aborted install returns the card to ready, so the next tap installs the same
                // file again.
                card.showReady();
                break;
            default:
                break;
        }
    }

    private void onVerifyResult(InstallCheck.InstallCheckStatus status) {
        // Any status other than OK drops the file, so the next tap downloads it again.
        if (status != InstallCheck.InstallCheckStatus.OK) {
            downloadedFile = null;
            card.setError(R.string.update_install_conflict);
        }
    }

    private WorkInfo findMatchingWork(List<WorkInfo> infos) {
        if (infos == null || infos.isEmpty() || version == null) {
            return null;
        }
        String tag = UpdateDownloadWorker.tagFor(version.code);
        // Scans from the end, so the last entry in the list carrying the version's tag is chosen.
        for (int i = infos.size() - 1; i >= 0; i--) {
            if (infos.get(i).getTags().contains(tag)) {
                return infos.get(i);
            }
        }
        return null;
    }

    private void verifyDownloadedFile(File apk, UpdateVersion current) {
        // Runs on the executor; the status is posted to the main thread because onVerifyResult
        // updates the card.
        InstallCheck.InstallCheckStatus status = ApkInstaller.install(
                activity.getApplicationContext(), apk, current.code, current.sha256);
        UiThread.runOnMain(() -> onVerifyResult(status));
    }

    private static int progressPercent(Data progress) {
        long done = progress.getLong("done", 0L);
        long total = progress.getLong("total", 0L);
        // The arithmetic is done in long, so large byte counts do not overflow. For example, done
        // 512 and total 2048 give 25; a total of 0 gives 0.
        return total > 0 ? (int) (done * 100 / total) : 0;
    }

    private static void enqueueDownload(Context app, UpdateVersion version) {
        UpdateDownloadWorker.enqueue(app, version);
    }

    private static String resolveSiteLink(UpdateInfo2 link) {
        // An external URL wins; otherwise the landing URL is used, and an empty landing URL yields
        // null.
        if (link.externalUrl != null) {
            return link.externalUrl;
        }
        String site = AppContainer.getInstance().getAppSettings().getLandingUrl();
        return site.isEmpty() ? null : site;
    }

    boolean isPromptAccepted() {
        return promptAccepted;
    }
}
