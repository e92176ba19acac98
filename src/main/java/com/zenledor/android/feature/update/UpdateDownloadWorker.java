/*
 * Runs the update download as WorkManager work. enqueue packs the version into input data and
 * submits it as a single unique work that needs a network, replacing any earlier download. doWork
 * hands those values to ApkDownloader, throttles its progress into the work's progress data, and
 * turns the outcome into output data. Screens follow the work through workInfoFor and decode
 * failures with errorOf; tagFor tells them which version code a WorkInfo belongs to.
 */
package com.zenledor.android.feature.update;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenledor.android.network.model.update.UpdateVersion;

import java.io.File;
import java.io.IOException;
import java.util.List;

import container.AppContainer;

/**
 * Downloads the update APK of one version into app storage (ApkDownloader), reporting "done" and
 * "total" bytes as progress; on success the output holds the file's "path" and "sha256", on
 * failure its "error" (an ApkDownloader.DownloadError name).
 */
public class UpdateDownloadWorker extends Worker {

    /**
     * Every update download uses this one name, so at most one runs at a time.
     */
    private static final String WORK_NAME = "update-apk-download";

    public UpdateDownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static LiveData<List<WorkInfo>> workInfoFor(Context context) {
        return WorkManager.getInstance(context.getApplicationContext()).getWorkInfosForUniqueWorkLiveData(WORK_NAME);
    }

    /**
     * Code 57 gives "update-apk-57". enqueue adds this tag, so a WorkInfo can be matched to its
     * version through its tags.
     */
    public static String tagFor(int code) {
        return "update-apk-" + code;
    }

    /** The reason a failed download gave, or null. */
    public static ApkDownloader.DownloadError errorOf(WorkInfo info) {
        String name = info.getOutputData().getString("error");
        if (name == null) {
            return null;
        }
        try {
            return ApkDownloader.DownloadError.valueOf(name);
        } catch (IllegalArgumentException e) {
            // A name that is not a DownloadError constant counts as no reason.
            return null;
        }
    }

    /** Starts the download of {@code version}, replacing any earlier update download. */
    public static void enqueue(Context context, UpdateVersion version) {
        Data input = new Data.Builder()
                .putString("url", version.url)
                .putInt("code", version.code)
                .putString("sha256", version.sha256)
                .putLong("size", version.size)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateDownloadWorker.class)
                .setInputData(input)
                .addTag(tagFor(version.code))
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        // REPLACE cancels any download still running under WORK_NAME and starts this one.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The container is set up here because the worker may run in a process where no screen has
        // started, and getInstance is used below.
        AppContainer.init(getApplicationContext());
        Data input = getInputData();
        // A missing code reads as 0, and so does a missing size.
        int code = input.getInt("code", 0);
        File dir = ApkDownloader.getDownloadDir(getApplicationContext());
        // A one-element array is used because the lambda can only change a captured value through
        // an object.
        long[] lastReport = {0L};
        try {
            String sha256 = ApkDownloader.download(
                    AppContainer.getInstance().getApiClientFactory().getUserAgentClient(),
                    input.getString("url"), code, input.getString("sha256"), input.getLong("size", 0L), dir,
                    (done, total) -> {
                        // Progress is reported at most twice a second.
                        long now = SystemClock.elapsedRealtime();
                        // lastReport starts at 0 and elapsedRealtime counts from boot, so the
                        // first call always reports. The last chunk, where done equals total, is
                        // reported even within 500 ms of the previous report.
                        if (now - lastReport[0] >= 500L || done == total) {
                            lastReport[0] = now;
                            setProgressAsync(new Data.Builder().putLong("done", done).putLong("total", total).build());
                        }
                        // Answers false once the work is stopped, for example when a new enqueue
                        // replaces it.
                        return !isStopped();
                    });
            return Result.success(new Data.Builder()
                    .putString("path", ApkDownloader.apkFile(dir, code).getPath())
                    .putString("sha256", sha256)
                    .build());
        } catch (ApkDownloader.DownloadException e) {
            return Result.failure(new Data.Builder().putString("error", e.error.name()).build());
        } catch (IOException | RuntimeException e) {
            // Any other I/O or runtime failure is reported as NETWORK, so errorOf always finds a
            // known name.
            return Result.failure(new Data.Builder()
                    .putString("error", ApkDownloader.DownloadError.NETWORK.name()).build());
        }
    }
}
