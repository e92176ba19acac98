package com.zenledor.android.feature.downloads;

import app.api.DownloadManager;
import app.download.ranged.DownloadMode;
import app.download.ranged.DownloadPart;
import app.download.ranged.PartDownloader;
import app.download.ranged.PartUtils;
import app.download.ranged.RangeProbe;
import app.download.ranged.ThreadCountUtils;
import app.download2.DownloadDao;
import app.download2.DownloadEntity;
import data.PartMapper;
import app.downloads.storage.ChannelSink;
import app.downloads.storage.StorageBackend;
import app.downloads.storage.StorageResolver;
import app.links.MediaItem;
import app.network.LoadError;
import container.AppContainer;
import com.zenledor.android.core.analytics.AnalyticsEvents;
import com.zenledor.android.core.config.SubtitlePrefs;
import com.zenledor.android.feature.links.EpisodeLinksFetcher;
import com.zenledor.android.feature.links.LinksApiImpl;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Executes a single download task. Cancellation is token based through {@link RequestTokens},
 * and DB updates are guarded by that token so stale workers cannot overwrite a newer attempt.
 * The worker refreshes expired links, downloads ranges or a single stream, writes progress,
 * completes subtitles, records final failure codes, removes observer state, refreshes queue
 * state, and cancels notifications when cleanup requires it.
 */
public final class DownloadWorker extends Worker {
    private Object mToken;
    /**
     * Volatile because progress callbacks from downloader threads also reach setForeground.
     */
    private volatile boolean mFallbackNotifications;

    public DownloadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        long downloadId = getInputData()
                .getLong("download_id", -1L);
        DownloadManager taskQueue = AppContainer.getInstance().getDownloadManager();
        // A fresh token is issued on every run, which makes any older worker for this id stale.
        // Every DB write goes through runDbAction with this token, so a stale worker can no longer
        // overwrite a newer attempt.
        mToken = taskQueue.getFetchTracker().newToken(downloadId);
        // The stale speed entry is cleared, and the id joins the changed set whose size
        // getThreadLimit uses as load.
        taskQueue.getActiveDownloads().remove(downloadId);
        taskQueue.getChangedIds().add(downloadId);
        DownloadEntity download = null;
        try {
            download = taskQueue.getDownloadDao().getById(downloadId);
            // Only RUNNING downloads proceed. A missing row or any other state ends as success, so
            // WorkManager does not retry.
            if (download == null || DownloadController.statusOf(download) != DownloadState.RUNNING) {
                return Result.success();
            }
            // The initial notification uses the stored byte counts with a speed of zero.
            setForeground(taskQueue, downloadId, taskQueue.getNotifier()
                    .buildProgress(download, download.downloadedBytes, download.totalBytes, 0));
            return runDownload(taskQueue, download);
        } catch (RuntimeException e) {
            // The row is read again because the first read may itself have thrown. failDownload
            // still applies the token check.
            DownloadEntity recovered = taskQueue.getDownloadDao().getById(downloadId);
            if (recovered != null) failDownload(taskQueue, recovered, 3);
            return Result.success();
        } finally {
            // Cleanup runs only while this run still holds the current token. A newer attempt that
            // has taken over keeps its observer sets and progress notification.
            if (taskQueue.getFetchTracker().removeIfCurrent(downloadId, mToken)) {
                cleanupDownload(taskQueue, downloadId);
            }
        }
    }
    private Result runDownload(DownloadManager db, DownloadEntity download) {
        StorageBackend storage = db.getStorageHandle(download);
        // A destination without seek support fails immediately with storage code 5.
        if (!storage.supportsSeek()) return failDownload(db, download, 5);
        try {
            // An empty url means no link has been resolved yet, so one is fetched before the
            // first probe.
            if (download.url.isEmpty()) initLink(db, download);
            int noProgress = 0;
            while (!isStopped()) {
                long before = download.downloadedBytes;
                StepResult step = stepDownload(db, download, storage);
                if (step == StepResult.DONE) {
                    completeDownload(db, download);
                    return Result.success();
                }
                if (step == StepResult.WAIT) {
                    // The counter resets whenever the step grew downloadedBytes. After five WAIT steps
                    // in a row with no new bytes, the loop gives up. It returns retry so the work
                    // is scheduled again, or success if the worker was stopped.
                    noProgress = download.downloadedBytes > before ? 0 : noProgress + 1;
                    // db.isPausedByUser() is passed as the notMetered argument. When it is true, a
                    // metered connection does not end the wait.
                    if (noProgress >= 5 || !awaitNetwork(db.isPausedByUser(), noProgress)) {
                        return isStopped() ? Result.success() : Result.retry();
                    }
                }
            }
            return Result.success();
        } catch (WorkerStopException e) {
            return e.result;
        }
    }

    /**
     * Performs one download step:
     * <ol>
     * <li>probes the URL for range support</li>
     * <li>computes the transfer mode from the filesystem and remote capabilities</li>
     * <li>refreshes the link inline when the probe reports expiry</li>
     * <li>downloads the remaining bytes in chunks or as one stream</li>
     * </ol>
     */
    private StepResult stepDownload(DownloadManager db, DownloadEntity download, StorageBackend storage)
            throws WorkerStopException {
        DownloadDao dao = db.getDownloadDao();
        RangeProbe.ProbeResult probe = RangeProbe.probe(db.getSessionService(), download.url);

        List<DownloadPart> dto = PartMapper.toDtoList(dao.getParts(download.id));
        DownloadMode mode = DownloadMode.computeMode(storage.supportsSeek(),
                download.rangeless != 0, dto.size(), download.downloadedBytes,
                probe.status, probe.length);

        switch (mode) {
            case EXPIRED:
                return refreshLink(db, download);
            case RETRY:
                // Transient failure; the network-aware wait handles it.
                return StepResult.WAIT;
            case FOLDER_LOST:
                throw new WorkerStopException(failDownload(db, download, 5));
            case FAILED: {
                // HTTP failures are reported as status + 100.
                int code = probe.httpCode > 0 ? probe.httpCode + 100 : 3;
                // A probe with an HTTP code maps to code plus 100, so 404 becomes 504. Without a
                // code, the generic failure 3 is used.
                throw new WorkerStopException(failDownload(db, download, code));
            }
            default:
                break;
        }

        // The URL the probe reports is preferred over the stored link.
        String url = probe.url != null ? probe.url : download.url;

        // The extension is derived from the URL and content type only on first creation. A lost
        // temp file is recreated under the name already stored in fileName.
        if (download.contentUri.isEmpty() || !storage.exists(download.contentUri)) {
            // Fresh destination: no temp file yet, or it no longer exists.
            String desiredName = download.contentUri.isEmpty()
                    ? FileNameUtil.withExtension(download.fileName, url, probe.contentType)
                    : download.fileName;
            prepareTarget(db, download, storage, desiredName);
            dto = new ArrayList<>();
            // The file was just created, so the mode is recomputed as if there were zero parts and
            // zero bytes and seek support were present.
            mode = DownloadMode.computeMode(true, download.rangeless != 0,
                    0, 0L, probe.status, probe.length);
        } else if (mode == DownloadMode.MULTI && !dto.isEmpty()) {
            // The recorded chunk plan no longer matches the remote length: start over.
            DownloadPart last = dto.get(dto.size() - 1);
            // The plan's total length is the last part's end plus one; for example, a last part
            // ending at 999 means 1000 bytes. If the remote length no longer fits that plan, the
            // file is reset, totalBytes takes the new length and the plan is discarded.
            if (!DownloadMode.isLengthCompatible(last.end + 1, probe.length)) {
                finishStream(db, download, storage, false);
                download.totalBytes = probe.length;
                dto = new ArrayList<>();
            }
        }

        // With a stored plan, the plan's total length wins. Otherwise the probe length is used
        // when positive, and the last stored total when it is not.
        long endIndex = mode == DownloadMode.MULTI && !dto.isEmpty()
                ? dto.get(dto.size() - 1).end + 1
                : (probe.length > 0L ? probe.length : download.totalBytes);

        // Enough room for the bytes still to land (the destination may already hold part of them).
        if (endIndex > 0 && availableBytes(storage) < endIndex - download.downloadedBytes) {
            // Only the missing bytes must fit. For example, endIndex 100 MB with downloadedBytes 40 MB
            // needs 60 MB free. An unknown length (endIndex 0) skips the check, and so do
            // unavailable volume stats, because availableBytes then returns Long.MAX_VALUE.
            throw new WorkerStopException(failDownload(db, download, 1));
        }

        return mode == DownloadMode.MULTI
                ? downloadChunks(db, download, storage, dto, url, endIndex)
                : downloadStream(db, download, storage, dto, probe, url);
    }

    /** Creates the destination file and binds the task to it. */
    private void prepareTarget(DownloadManager db, DownloadEntity download, StorageBackend storage,
                               String desiredName) throws WorkerStopException {
        StorageBackend.CreatedFile created;
        try {
            created = storage.createFile(desiredName);
        } catch (IOException | RuntimeException e) {
            throw new WorkerStopException(
                    failDownload(db, download, storage.supportsSeek() ? 3 : 5));
        }
        String uri = created.uri.toString();
        String name = created.name;
        // A zero count means this run was superseded or the row is gone, so the file just created
        // is removed.
        if (runDbAction(db, download.id, () -> saveFileInfo(db, download, uri, name)) == 0) {
            storage.delete(created.uri.toString()); // row gone — drop the empty shell
            throw new WorkerStopException(Result.success());
        }
        // Keep the in-memory entity aligned with the row.
        download.contentUri = created.uri.toString();
        download.fileName = created.name;
        // The new file holds no bytes yet, so progress restarts from zero.
        download.downloadedBytes = 0L;
    }

    /** Ranged download path: fetches chunks in parallel and persists the plan. */
    private StepResult downloadChunks(DownloadManager db,
                                      DownloadEntity download, StorageBackend storage, List<DownloadPart> dto,
                                      String url, long endIndex) throws WorkerStopException {
        DownloadDao dao = db.getDownloadDao();
        if (dto.isEmpty()) dto.addAll(PartUtils.splitIntoParts(endIndex));
        download.totalBytes = endIndex;
        // downloadedBytes is always recounted from the parts, so the byte count stored with the plan
        // matches it.
        download.downloadedBytes = PartUtils.countDownloadedBytes(dto);

        long now = System.currentTimeMillis();
        long downloaded = download.downloadedBytes;
        List rangesDb = PartMapper.fromDtoList(download.id, dto);
        // The plan is persisted before any bytes move. A zero count means this run was superseded
        // or the row is gone, so the step stops with success and leaves the row untouched.
        int updated = runDbAction(db, download.id, () -> dao.replaceParts(download.id, downloaded, endIndex, rangesDb, now));
        if (updated == 0) throw new WorkerStopException(Result.success());

        RangeDownloadCallback callback = new RangeDownloadCallback(db, download, dto, endIndex);
        // The thread limit is captured before the transfer so it can be compared with the limit
        // the downloader actually used.
        int chunks = callback.getThreadLimit();
        PartDownloader.DownloadResult result;
        try (ChannelSink channel = storage.openChannel(download.contentUri)) {
            result = new PartDownloader(db.getSessionService())
                    .download(url, dto, channel, callback);
        } catch (IOException | RuntimeException e) {
            throw new WorkerStopException(
                    failDownload(db, download, storage.supportsSeek() ? 3 : 5));
        }
        // Persist the final chunk plan.
        long now2 = System.currentTimeMillis();
        download.downloadedBytes = PartUtils.countDownloadedBytes(dto);
        List planDb = PartMapper.fromDtoList(download.id, dto);
        runDbAction(db, download.id,
                () -> saveRanges(dao, download, download.downloadedBytes, endIndex, planDb, now2));
        if (result.threadLimit < chunks) { // fewer threads than planned: remember the limit
            runDbAction(db, download.id,
                    () -> updateChunkCount(dao, download, result.threadLimit, now2));
            // getThreadLimit feeds maxConnections into computeThreadCount, so later passes in this run
            // start from the reduced limit.
            download.maxConnections = result.threadLimit;
        }
        boolean rangeless;
        switch (result.status) {
            case DONE:
                return StepResult.DONE;
            // The server stopped honouring ranges. The file is reset and marked rangeless, and
            // AGAIN makes the next step run as a single stream.
            case RANGELESS:
                rangeless = true;
                break;
            // The remote length changed. The file is reset but ranged mode is kept, and the next
            // probe builds a new plan.
            case CHANGED:
                rangeless = false;
                break;
            case EXPIRED:
                throw new WorkerStopException(failDownload(db, download, callback.linkFailureCode()));
            case STOPPED:
                throw new WorkerStopException(Result.success());
            case FAILED:
                throw new WorkerStopException(failDownload(db, download,
                        storageFailureCode(result.statusCode, storage)));
            default:
                // Otherwise wait for the network and try again.
                return StepResult.WAIT;
        }
        finishStream(db, download, storage, rangeless);
        // AGAIN re-enters stepDownload at once without the network wait.
        return StepResult.AGAIN;
    }

    /** Downloads the file as a single stream and records the bytes written. */
    private StepResult downloadStream(DownloadManager db,
                                      DownloadEntity download, StorageBackend storage, List<DownloadPart> dto,
                                      RangeProbe.ProbeResult probe, String url) throws WorkerStopException {
        DownloadDao dao = db.getDownloadDao();
        // Parts left from a ranged plan cannot be resumed as one stream, so the file is reset and
        // marked rangeless before starting from zero.
        if (!dto.isEmpty()) {
            finishStream(db, download, storage, true);
        } else if (probe.status == RangeProbe.ProbeStatus.NO_RANGES && download.rangeless == 0) {
            // The rangeless flag is recorded once, so later steps compute stream mode without
            // waiting for another probe.
            runDbAction(db, download.id, () -> markRangeless(dao, download));
            download.rangeless = 1;
        }
        // totalBytes is passed to the stream downloader as the expected length.
        if (probe.length > 0L) download.totalBytes = probe.length;

        RangeDownloader.DownloadResult result;
        try (ChannelSink channel = storage.openChannel(download.contentUri)) {
            result = new RangeDownloader(db.getSessionService())
                    .download(url, channel, new ProgressListener(db, download), download.totalBytes);
        } catch (IOException | RuntimeException e) {
            throw new WorkerStopException(
                    failDownload(db, download, storage.supportsSeek() ? 3 : 5));
        }
        // Bytes present at the destination after this pass.
        download.downloadedBytes = result.offset;
        if (result.total > 0L) download.totalBytes = result.total;
        switch (result.status) {
            case DONE:
                return StepResult.DONE;
            case EXPIRED:
                // Progress is saved before the refresh, so the offset is durable even if the
                // refresh ends the run.
                saveProgressState(db, download);
                return refreshLink(db, download);
            case FAILED:
                throw new WorkerStopException(failDownload(db, download,
                        storageFailureCode(result.httpCode, storage)));
            case INTERRUPTED:
                saveProgressState(db, download); // keep offsets durable before waiting
                return StepResult.WAIT;
            case STOPPED:
                saveProgressState(db, download);
                throw new WorkerStopException(Result.success());
            default:
                saveProgressState(db, download);
                return StepResult.WAIT;
        }
    }

    /** Re-resolves the link and reloads subtitles. */
    private void initLink(DownloadManager db, DownloadEntity download) throws WorkerStopException {
        LinkInfo info = fetchLink(download);
        // Null means no conclusive answer within 30 seconds, or an error of an unrecognised kind.
        // This counts as transient, so the result is retry, or success if the worker was stopped.
        if (info == null) throw new WorkerStopException(isStopped() ? Result.success() : Result.retry());
        // Subscription failures map to 6 and missing links to 4, the same codes failureCode uses.
        if (info.subscriptionRequired) {
            throw new WorkerStopException(failDownload(db, download, 6));
        }
        if (info.notFound || info.url == null) {
            throw new WorkerStopException(failDownload(db, download, 4));
        }

        long now = System.currentTimeMillis();
        String url = info.url;
        // A zero count means the token is stale or the row is gone. The run then ends quietly
        // without touching the download.
        if (runDbAction(db, download.id, () -> updateUrlAt(db, download, url, now)) == 0) {
            throw new WorkerStopException(Result.success());
        }
        download.url = url;
        // Subtitles are kept as JSON in pendingSubtitlesJson. A null list leaves the stored subtitles
        // unchanged.
        if (info.subtitles != null) {
            download.pendingSubtitlesJson = SubtitleFetcher.serializeSubtitles(info.subtitles);
            String subtitles = download.pendingSubtitlesJson;
            runDbAction(db, download.id, () -> updateSubtitles(db, download, subtitles, now));
        }
    }

    /**
     * Re-resolves the link from within the download loop when the server reports that the URL expired.
     *
     * @throws WorkerStopException when the link cannot be refreshed or the download was cancelled.
     */
    private StepResult refreshLink(DownloadManager db, DownloadEntity download) throws WorkerStopException {
        // Exactly once per run: no second re-resolution for this download.
        if (mLinkRequested) {
            // The allowance is already used, so the run fails with code 2.
            throw new WorkerStopException(failDownload(db, download, 2));
        }
        LinkInfo info = fetchLink(download);
        // No conclusive answer leaves the allowance unused and falls back to the network wait.
        if (info == null) return StepResult.WAIT;
        mLinkRequested = true;

        String url = info.url;
        if (url == null) {
            // A lookup that finished without a URL fails with 6, 4 or 2, depending on which flag
            // the lookup set.
            throw new WorkerStopException(failDownload(db, download, failureCode(info)));
        }
        if (runDbAction(db, download.id, () -> updateUrl(db, download, url)) == 0) {
            throw new WorkerStopException(Result.success());
        }
        download.url = url;
        return StepResult.AGAIN;
    }

    /**
     * This flag is shared by refreshLink and RangeDownloadCallback.refreshUrl, so one run gets at
     * most one link refresh across both paths. It is set only after a lookup returned something
     * conclusive.
     */
    private boolean mLinkRequested;

    /**
     * Resolves a fresh link synchronously. Blocks up to 30 seconds on a latch.
     *
     * @return the lookup outcome, or null when nothing conclusive was reported in time.
     */
    private static LinkInfo fetchLink(DownloadEntity download) {
        MediaItem item = "tvseries".equals(download.type)
                ? MediaItem.series(download.mediaId, download.title, download.seasonId,
                download.seasonNumber, download.seasonTitle, download.episodeId)
                : MediaItem.movie(download.mediaId, download.title);
        long langId = new SubtitlePrefs(AppContainer.getInstance().getPreferenceStore()).getSubtitleLanguageId();

        // The listener may run on another thread. The AtomicReference publishes its result, and
        // the latch releases this thread once any callback has fired.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<LinkInfo> result = new AtomicReference<>();
        new EpisodeLinksFetcher(new LinksApiImpl(AppContainer.getInstance().getLinksRepository()))
                .loadLinks(item, download.linkId, new EpisodeLinksFetcher.LinksListener() {
                    @Override
                    public void onLinkFound(EpisodeLinksFetcher.FoundLink found) {
                        String url = found.link.fileUrl;
                        // An empty URL is stored as null. initLink then fails with 4 and
                        // refreshLink with 2.
                        result.set(new LinkInfo(url == null || url.isEmpty() ? null : url,
                                DownloadItemFactory.selectSubtitles(found.subtitles, langId), false, false));
                        latch.countDown();
                    }

                    @Override
                    public void onError(LoadError error) {
                        if (error.hasReason("subscription")) {
                            result.set(new LinkInfo(null, null, false, true));
                        } else if (error.hasReason("not_found")) {
                            result.set(new LinkInfo(null, null, true, false));
                        }
                        // Other reasons leave the result unset.
                        latch.countDown();
                    }

                    @Override
                    public void onEmpty() {
                        result.set(new LinkInfo(null, null, true, false));
                        latch.countDown();
                    }
                });
        try {
            // On timeout or interrupt, whatever was set so far is returned; with no callback yet,
            // that is null. The interrupt flag is restored so isStopped checks and later sleeps
            // still see it.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    /** Resets the destination file and records whether the source serves ranges. */
    private void finishStream(DownloadManager db, DownloadEntity download, StorageBackend storage,
                              boolean rangeless) throws WorkerStopException {
        try (ChannelSink channel = storage.openChannel(download.contentUri)) {
            // The reset always sends the next pass back to byte zero; downloadedBytes is cleared to
            // match.
            channel.reset();
        } catch (IOException | RuntimeException e) {
            throw new WorkerStopException(
                    failDownload(db, download, storage.supportsSeek() ? 3 : 5));
        }
        // The current total and the rangeless flag are persisted together. A false flag leaves the
        // in-memory flag unchanged.
        long completed = download.totalBytes;
        runDbAction(db, download.id, () -> resetFileAndParts(db, download, completed, rangeless));
        if (rangeless) download.rangeless = 1;
        download.downloadedBytes = 0L;
    }

    private void completeDownload(DownloadManager db, DownloadEntity download) {
        AnalyticsEvents.trackPlaybackEvent("download_complete", download.type,
                download.mediaId, download.episodeId, download.resolution, null);

        StorageBackend storage = db.getStorageHandle(download);
        storage.scanMedia(download.contentUri);

        // Known subtitles are refreshed from a fresh link lookup before they are fetched.
        String subtitles;
        // Without network permission, no subtitles are fetched and an empty JSON array is
        // committed.
        if (db.isNetworkAllowed()) {
            List known = SubtitleFetcher.parseSubtitles(download.pendingSubtitlesJson);
            // A fresh lookup happens only when subtitles are already known. Its list replaces the
            // stored one only when the lookup returns subtitles; otherwise the stored list is
            // fetched.
            if (!known.isEmpty()) {
                LinkInfo info = fetchLink(download);
                if (info != null && info.subtitles != null) known = info.subtitles;
            }
            List loaded = new SubtitleFetcher(db.getSessionService(), storage)
                    .fetchSubtitles(known, download.fileName);
            subtitles = SubtitleFetcher.serializeSubtitles(loaded);
        } else {
            subtitles = "[]";
        }

        String finalSubtitles = subtitles;
        // A zero count means the download was cancelled or superseded, so no completion
        // notification is shown and the queue is not refreshed.
        int updated = runDbAction(db, download.id, () -> commitDownload(db, download, finalSubtitles));
        if (updated == 0) return; // cancelled right at the finish line
        db.getNotifier().showCompleted(download);
        db.refreshQueue();
    }

    /**
     * Terminal failure: records the code, refreshes the queue, and either shows the failure
     * notification or cancels the download's notifications. Always returns a success result.
     */
    private Result failDownload(DownloadManager db, DownloadEntity download, int errorCode) {
        // A superseded attempt must not touch the row its replacement now owns.
        if (!db.getFetchTracker().isCurrent(download.id, mToken)) return Result.success();
        AnalyticsEvents.trackPlaybackEvent("download_fail", download.type, download.mediaId,
                download.episodeId, download.resolution, String.valueOf(errorCode));

        // Codes reaching this point come from: 1 for low space, 2 for an exhausted link refresh, 3
        // for generic I/O or runtime failure, 4 for link not found, 5 for non-seekable or lost
        // storage, 6 for subscription, and HTTP status plus 100.
        String reason = DownloadMessages.describe(getApplicationContext(), errorCode);
        db.getNotifier().showMessage(download, reason);

        long downloaded = download.downloadedBytes;
        long total = download.totalBytes;
        int updated = runDbAction(db, download.id,
                () -> saveFailure(db, download, downloaded, total, errorCode));
        // The failure message was posted before the update. When the guarded update returns zero,
        // that message is cancelled together with the download's other notifications.
        if (updated > 0) {
            db.refreshQueue();
        } else {
            // Row not updated: drop this download's notifications.
            db.getNotifier().cancelNotifications(download.id);
        }
        return Result.success();
    }

    /** Maps a link lookup outcome to an error code. */
    private static int failureCode(LinkInfo info) {
        if (info != null && info.subscriptionRequired) return 6;
        return info != null && info.notFound ? 4 : 2;
    }

    private static int storageFailureCode(int httpCode, StorageBackend storage) {
        if (httpCode > 0) return httpCode + 100;
        if (!storage.supportsSeek()) return 5;
        // 1048576 bytes is 1 MiB. With less than that free, a failure without an HTTP code is
        // reported as low space (1) instead of generic (3).
        return availableBytes(storage) < 1048576L
                ? 1 : 3;
    }

    /** Free space at the destination, or unbounded when stats are unavailable. */
    private static long availableBytes(StorageBackend storage) {
        StorageResolver.VolumeStats stats = storage.getVolumeStats();
        // Long.MAX_VALUE lets every space check pass when stats are unavailable.
        return stats == null ? Long.MAX_VALUE : stats.freeBytes;
    }

    /** Runs a DB action only while this worker's token is still current for the download. */
    private int runDbAction(DownloadManager db, long id, RequestTokens.TokenAction action) {
        // Callers treat a zero return as superseded or row missing, and stop without further
        // writes.
        return db.getFetchTracker().runIfCurrent(id, mToken, action);
    }

    /**
     * Makes the worker foreground-eligible where the device allows it; otherwise keeps progress
     * alive by directly updating notifications for that download id.
     */
    private void setForeground(DownloadManager db, long id, Notification notification) {
        // After one failed promotion, later calls only repost the notification directly.
        if (mFallbackNotifications) {
            db.getNotifier().updateNotification(id, notification);
            return;
        }
        int notificationId = DownloadNotifier.notificationIdFor(id);
        // From Android Q on, the foreground info declares the data-sync service type.
        ForegroundInfo info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                : new ForegroundInfo(notificationId, notification);
        try {
            // This blocks until promotion completes. On success, the id moves from the observed
            // set to the deleted set.
            setForegroundAsync(info).get();
            db.getObservedIds().remove(id);
            db.getDeletedIds().add(id);
        } catch (Exception e) {
            // Foreground promotion failed: fall back to direct notification updates for the
            // rest of the run.
            mFallbackNotifications = true;
            // On failure, the id is tracked as observed and the progress notification is posted
            // directly.
            db.getObservedIds().add(id);
            db.getNotifier().updateNotification(id, notification);
        }
    }

    private static int saveFileInfo(DownloadManager db, DownloadEntity download, String contentUri,
                                    String finalName) {
        return db.getDownloadDao().updateFileInfo(download.id, contentUri, finalName,
                System.currentTimeMillis());
    }

    private static int saveFailure(DownloadManager db, DownloadEntity download, long downloaded,
                                   long total, int errorCode) {
        db.getDownloadDao().updateByteCounts(download.id, downloaded, total,
                System.currentTimeMillis());
        // Only markFailed's row count is returned; updateByteCounts's count
        // is ignored.
        return db.getDownloadDao().markFailed(download.id, errorCode, System.currentTimeMillis());
    }

    private static int commitDownload(DownloadManager db, DownloadEntity download, String subtitles) {
        int updated = db.getDownloadDao().markDone(download.id, subtitles,
                download.downloadedBytes, download.totalBytes, System.currentTimeMillis());
        // deleteParts runs only when the completion update matched a row.
        if (updated > 0) db.getDownloadDao().deleteParts(download.id);
        return updated;
    }

    private static int saveRanges(DownloadDao dao, DownloadEntity download, long downloaded, long total,
                                  List ranges, long now) {
        return dao.replaceParts(download.id, downloaded, total, ranges, now);
    }

    private static int updateChunkCount(DownloadDao dao, DownloadEntity download, int threadLimit,
                                        long now) {
        dao.updateMaxConnections(download.id, threadLimit, now);
        // updateMaxConnections's row count is not used, so a current token always yields a nonzero
        // result. resetFileAndParts and markRangeless follow the same rule.
        return 1;
    }

    private static int updateUrl(DownloadManager db, DownloadEntity download, String url) {
        return db.getDownloadDao().updateUrl(download.id, url, System.currentTimeMillis());
    }

    private static int resetFileAndParts(DownloadManager db, DownloadEntity download, long total, boolean rangeless) {
        db.getDownloadDao().resetFileAndParts(download.id, total, rangeless, System.currentTimeMillis());
        return 1;
    }

    private static int markRangeless(DownloadDao dao, DownloadEntity download) {
        long markedAt = System.currentTimeMillis();
        dao.setRangeless(download.id, markedAt);
        return 1;
    }

    private static LinkInfo resolveLink(DownloadEntity download) {
        return fetchLink(download);
    }

    private static int failureCodeOf(LinkInfo info) {
        return failureCode(info);
    }

    private static int saveRangeProgress(DownloadManager db, DownloadEntity download, long downloaded, long total) {
        return db.getDownloadDao().updateByteCounts(download.id, downloaded, total,
                System.currentTimeMillis());
    }

    private static int updateSubtitles(DownloadManager db, DownloadEntity download, String subtitles, long now) {
        return db.getDownloadDao().updatePendingSubtitles(download.id, subtitles, now);
    }

    private static int updateUrlAt(DownloadManager db, DownloadEntity download, String url, long now) {
        return db.getDownloadDao().updateUrl(download.id, url, now);
    }

    private static void updateNotification(DownloadWorker worker, DownloadManager db, long id,
                                           android.app.Notification notification) {
        worker.setForeground(db, id, notification);
    }

    /** Persists the current byte counts through the token-guarded update. */
    private void saveProgressState(DownloadManager db, DownloadEntity download) {
        long downloaded = download.downloadedBytes;
        long total = download.totalBytes;
        runDbAction(db, download.id, () -> saveRangeProgress(db, download, downloaded, total));
    }

    private static int runInTransaction(DownloadWorker worker, DownloadManager db, long id,
                                        RequestTokens.TokenAction action) {
        return worker.runDbAction(db, id, action);
    }

    /** Drops the per-download observer state once the work request has ended. */
    private void cleanupDownload(DownloadManager db, long id) {
        db.getChangedIds().remove(id);
        db.getActiveDownloads().remove(id);
        db.getObservedIds().remove(id);
        db.getDeletedIds().remove(id);
        // Only the notification fallback path posted its own progress notification.
        if (mFallbackNotifications) db.getNotifier().cancelProgress(id);
    }

    /**
     * Blocks the worker thread until the network comes back, based on the user's metered flag.
     *
     * @return true when network is available and a retry is possible, false on timeout.
     */
    private boolean awaitNetwork(boolean notMetered, int attempt) {
        ConnectivityManager connectivity = (ConnectivityManager)
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        long deadline = System.currentTimeMillis() + 10 * 60_000L;
        // The first wait grows with attempt: attempt 1 waits 2 s and attempt 3 waits 6 s. Each
        // failed check doubles the wait up to 15 s, all within a ten-minute deadline.
        long backoff = 2_000L * Math.max(1, attempt);
        while (System.currentTimeMillis() < deadline) {
            if (!sleepUnlessStopped(backoff)) return false;
            // The check follows the sleep, so even an already-connected network costs one backoff
            // interval.
            NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
            if (network != null && network.isConnected()
                    && (!notMetered || !connectivity.isActiveNetworkMetered())) {
                return true;
            }
            backoff = Math.min(backoff * 2, 15_000L);
        }
        return false;
    }

    /** Sleeps in small slices so a cancellation breaks out without waiting the full interval. */
    private boolean sleepUnlessStopped(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (!isStopped()) {
            long remaining = deadline - System.currentTimeMillis();
            // True only when the full interval elapsed. A stop or an interrupt returns false, and
            // the interrupt flag is restored.
            if (remaining <= 0) return true;
            try {
                Thread.sleep(Math.min(500, remaining));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Progress listener for stream downloads. Progress is persisted at most once per 500 ms, but
     * only while this worker's token is current. Notifications are throttled separately and use
     * {@link SpeedTracker}.
     */
    final class ProgressListener implements RangeDownloader.DownloadListener {
        private final DownloadManager db;
        private final DownloadEntity download;
        private final SpeedTracker speedSampler = new SpeedTracker();
        private long lastSaved;
        private long lastNotified;

        ProgressListener(DownloadManager db, DownloadEntity download) {
            this.db = db;
            this.download = download;
        }

        @Override
        public boolean isStopped() {
            return DownloadWorker.this.isStopped();
        }

        @Override
        public void onProgress(long downloaded, long total) {
            long now = System.currentTimeMillis();
            speedSampler.addSample(now, downloaded);
            // Persist progress at most once per 500 ms.
            if (now - lastSaved < 500L) return;
            // Every tick feeds the speed sampler, but only ticks at least 500 ms apart are written
            // to the DB.
            lastSaved = now;
            long speed = speedSampler.currentSpeed();
            long updateTime = now;
            // A zero count means the token went stale, so no notification is posted for this tick.
            if (runInTransaction(DownloadWorker.this, db, download.id, () -> recordStreamProgress(db, download, downloaded, updateTime, total, speed)) == 0) return;

            // Notification timing is checked only on persisted ticks. The effective interval is
            // therefore the first persisted tick that comes at least 1.5 s after the last
            // notification.
            if (now - lastNotified >= 1500L) {
                lastNotified = now;
                updateNotification(DownloadWorker.this, db, download.id, db.getNotifier()
                        .buildProgress(download, downloaded, total, speedSampler.currentSpeed()));
            }
        }

        private int recordStreamProgress(DownloadManager db, DownloadEntity download, long downloaded, long now, long total, long speed) {
            DownloadDao dao = db.getDownloadDao();
            int updated = dao.updateByteCounts(download.id, downloaded, total, now);
            // The speed is published only when the row update matched, so a stale worker adds no
            // entry.
            if (updated > 0) db.getActiveDownloads().put(download.id, speed);
            return updated;
        }
    }

    /**
     * Chunk callback for multi-part downloads. It bridges PartDownloader into the same DB and
     * notification discipline as single-stream downloads, adds link-refresh-on-expiry, and records
     * each progress tick together with the current chunk plan.
     */
    final class RangeDownloadCallback implements PartDownloader.DownloadController {
        private final DownloadManager db;
        private final DownloadEntity download;
        private final List<DownloadPart> ranges;
        private final long rangeStart;
        private final SpeedTracker speedSampler = new SpeedTracker();
        private long lastSavedAt;
        private long lastNotifiedAt;
        private volatile LinkInfo linkInfo;

        RangeDownloadCallback(DownloadManager db, DownloadEntity download, List<DownloadPart> ranges,
                              long rangeStart) {
            this.db = db;
            this.download = download;
            this.ranges = ranges;
            this.rangeStart = rangeStart;
        }

        @Override
        public boolean isCancelled() {
            return DownloadWorker.this.isStopped();
        }

        @Override
        public int getThreadLimit() {
            // The number of ids in the changed set counts as the current load, with a floor of 1.
            // download.maxConnections carries any limit remembered from an earlier pass.
            int load = Math.max(1, db.getChangedIds().size());
            return ThreadCountUtils.computeThreadCount(load, db.getMaxParallelDownloads(),
                    download.maxConnections);
        }

        @Override
        public void onPartComplete(DownloadPart part) {
            // Flushed as one plan right after the download returns (see downloadChunks).
        }

        /**
         * Parallel parts may report progress at the same moment. The lock keeps the sampler, the
         * throttle timestamps and the plan snapshot consistent.
         */
        @Override
        public synchronized void onProgress(long downloaded) {
            long now = System.currentTimeMillis();
            speedSampler.addSample(now, downloaded);
            if (now - lastSavedAt < 500L) return; // full period: ~500ms
            lastSavedAt = now;
            long speed = speedSampler.currentSpeed();
            // Snapshot the chunk plan for persistence.
            List ranges = PartMapper.fromDtoList(download.id, this.ranges);
            if (runInTransaction(DownloadWorker.this, db, download.id,
                    () -> recordRanges(downloaded, ranges, rangeStart, now, speed)) == 0) return;
            if (now - lastNotifiedAt >= 1500L) {
                lastNotifiedAt = now;
                // rangeStart is passed as the total because it is the plan's end index.
                updateNotification(DownloadWorker.this, db, download.id,
                        db.getNotifier().buildProgress(download, downloaded, rangeStart, speedSampler.currentSpeed()));
            }
        }

        private int recordRanges(long downloaded, List ranges, long rangeStart, long now, long speed) {
            DownloadDao dao = db.getDownloadDao();
            int updated = dao.replaceParts(download.id, downloaded, rangeStart, ranges, now);
            if (updated > 0) db.getActiveDownloads().put(download.id, speed);
            return updated;
        }

        @Override
        public PartDownloader.StatusInfo refreshUrl() {
            // A second expiry in the same run is reported as expired. downloadChunks then fails
            // the download with linkFailureCode().
            if (mLinkRequested) return PartDownloader.StatusInfo.expired();
            LinkInfo info = resolveLink(download);
            linkInfo = info;
            // A lookup with no conclusive answer is reported as interrupted, and the once-per-run
            // allowance stays unused. The worker then waits for the network and tries again.
            if (info == null) return PartDownloader.StatusInfo.interrupted();
            mLinkRequested = true; // exactly once per run

            String url = info.url;
            if (url == null) return PartDownloader.StatusInfo.expired();
            if (runInTransaction(DownloadWorker.this, db, download.id, () -> updateUrlRecord(url)) == 0) {
                return PartDownloader.StatusInfo.interrupted();
            }
            download.url = url;
            RangeProbe.ProbeResult probe = RangeProbe.probe(db.getSessionService(), url);
            switch (probe.status) {
                case RANGES:
                    // rangeStart holds the plan's total length. A refreshed link whose length does
                    // not fit the plan is reported as changed, which makes downloadChunks reset
                    // the file and keep ranged mode.
                    if (!DownloadMode.isLengthCompatible(rangeStart, probe.length)) {
                        return PartDownloader.StatusInfo.changed();
                    }
                    // A probe that supports ranges but returns no URL is treated as transient.
                    if (probe.url == null) {
                        return PartDownloader.StatusInfo.interrupted();
                    }
                    return PartDownloader.StatusInfo.withUrl(probe.url);
                case NO_RANGES:
                    return PartDownloader.StatusInfo.rangeless();
                case EXPIRED:
                    return PartDownloader.StatusInfo.expired();
                default:
                    return PartDownloader.StatusInfo.interrupted();
            }
        }

        /**
         * This uses the last lookup seen by refreshUrl. With none recorded, or with a URL that
         * simply expired again, the code is 2.
         */
        int linkFailureCode() {
            return failureCodeOf(linkInfo);
        }

        private int updateUrlRecord(String url) {
            return db.getDownloadDao().updateUrl(download.id, url,
                    System.currentTimeMillis());
        }
    }

    /**
     * DONE completes the download, AGAIN loops at once, and WAIT enters the network wait.
     */
    private enum StepResult { DONE, AGAIN, WAIT }

    /** Unwinds the step loop with a final work result. */
    private static final class WorkerStopException extends Exception {
        final Result result;

        WorkerStopException(Result result) {
            this.result = result;
        }
    }

    /**
     * Result of a link lookup from {@link #resolveLink(DownloadEntity)}: the URL and subtitles when
     * found, or which terminal failure (not found or subscription required) was reported.
     */
    private static final class LinkInfo {
        final String url;
        final List subtitles;
        final boolean notFound;
        final boolean subscriptionRequired;

        LinkInfo(String url, List subtitles, boolean notFound,
                 boolean subscriptionRequired) {
            this.url = url;
            this.subtitles = subtitles;
            this.notFound = notFound;
            this.subscriptionRequired = subscriptionRequired;
        }
    }
}
