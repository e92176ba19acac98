/*
 * Keeps the download rows stored through DownloadDao in step with the DownloadController queue, a
 * controller built over WorkManager. Public calls hand their work to one single-thread executor,
 * so database reads and writes run off the caller's thread and one after another in submission
 * order. Most results are posted back to the main looper through mainHandler. Nearly every state
 * change ends with downloadQueue.reconcile(false), so the controller sees the new rows before
 * deciding what work to run. Calls gated by blockCheck or availability return early, and then no
 * task is queued and no callback fires.
 */
package app.api;

import okhttp3.OkHttpClient;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.work.WorkManager;

import app.download2.DownloadDao;
import app.download2.DownloadEntity;
import app.downloads.storage.MediaStoreStorage;
import app.downloads.storage.MoveMode;
import app.downloads.storage.StorageBackend;
import app.downloads.storage.StorageResolver;
import app.downloads.storage.StorageUtils;
import app.downloads.storage.TreeStorage;
import app.settings2.DownloadSettings;

import com.zenledor.android.core.analytics.AnalyticsEvents;
import com.zenledor.android.core.config.AppSettings;
import com.zenledor.android.data.local.downloads.DownloadsDatabase;
import com.zenledor.android.feature.downloads.DownloadController;
import com.zenledor.android.feature.downloads.DownloadNotifier;
import com.zenledor.android.feature.downloads.DownloadState;
import com.zenledor.android.feature.downloads.RequestTokens;
import com.zenledor.android.feature.downloads.SubtitleFetcher;
import com.zenledor.android.network.apis.SiteDownloadsApi;

import config.DownloadConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DownloadManager {
    private final DownloadController.NetworkCondition blockCheck;
    /**
     * Keyed by the download id boxed as a Long. This class only removes entries, when a download
     * is paused or removed; the map itself is shared through getActiveDownloads.
     */
    private final Map activeDownloads = new ConcurrentHashMap();
    /**
     * This set and the two below are backed by ConcurrentHashMap, so they can be used from several
     * threads. This class hands them out through their getters and never reads or writes them
     * itself.
     */
    private final Set changedIds = Collections.newSetFromMap(new ConcurrentHashMap());
    private final Context context;
    private final DownloadDao downloadDao;
    private final DownloadController downloadQueue;
    /**
     * The single worker thread is what orders the tasks. A pause submitted after a start for the
     * same id always runs after that start has finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final RequestTokens fetchTracker = new RequestTokens();
    private final AvailabilityCheck availability;
    private final SiteApiProvider siteApiProvider;
    private final SessionProvider sessionProvider;
    /**
     * Bound to the main looper, so every callback posted through it runs on the main thread,
     * whichever thread queued the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written on the caller's thread in checkForUpdates and only read there. It is volatile so a
     * call from another thread sees the latest timestamp.
     */
    private volatile long lastRefreshMillis;
    private final AppSettings appSettings;
    private final Set observedIds = Collections.newSetFromMap(new ConcurrentHashMap());
    private final DownloadNotifier notifier;
    private final Set deletedIds = Collections.newSetFromMap(new ConcurrentHashMap());
    private final DownloadSettings settingsStore;

    public interface AvailabilityCheck {
        boolean isAvailable();
    }

    public interface SessionProvider {
        OkHttpClient get();
    }

    public interface SiteApiProvider {
        SiteDownloadsApi get();
    }

    /**
     * Keeps the application context instead of the one passed in, so the manager does not hold on
     * to a shorter-lived context. The controller receives config::isAvailable as its availability
     * test and persistUriPermission as a hook that takes an entity.
     */
    public DownloadManager(Context context, DownloadSettings settingsStore, AppSettings appSettingsStore, SessionProvider sessionProvider, DownloadController.NetworkCondition blockCheck, AvailabilityCheck availability, SiteApiProvider siteApiProvider) {
        this.availability = availability;
        this.siteApiProvider = siteApiProvider;
        Context appContext = context.getApplicationContext();
        this.context = appContext;
        this.sessionProvider = sessionProvider;
        this.blockCheck = blockCheck;
        this.downloadDao = DownloadsDatabase.getInstance(context).downloadDao();
        this.settingsStore = settingsStore;
        this.appSettings = appSettingsStore;
        this.notifier = new DownloadNotifier(context);
        final DownloadConfig config = new DownloadConfig(context, settingsStore);
        this.downloadQueue = new DownloadController(WorkManager.getInstance(context), this.downloadDao, settingsStore, blockCheck, config::isAvailable, entity -> persistUriPermission(entity));
    }

    public DownloadDao getDownloadDao() {
        return this.downloadDao;
    }

    public DownloadNotifier getNotifier() {
        return this.notifier;
    }

    /**
     * These LiveData getters pass the DAO's observable queries through unchanged. The executor is
     * not involved.
     */
    public androidx.lifecycle.LiveData getAllLiveData() {
        return this.downloadDao.observeAll();
    }

    public androidx.lifecycle.LiveData getDownloadsLiveData() {
        return this.downloadDao.observeDownloadCount();
    }

    public androidx.lifecycle.LiveData<Integer> getNewCountLiveData() {
        return this.downloadDao.observeNewCount();
    }

    /**
     * Builds a new backend from the entity on every call. Movable checks, duplicate checks,
     * requeueing and removal all use it to reach the file at contentUri.
     */
    public StorageBackend getStorageHandle(DownloadEntity download) {
        return StorageUtils.createFor(this.context, download);
    }

    public OkHttpClient getSessionService() {
        return this.sessionProvider.get();
    }

    public DownloadSettings getSettingsStore() {
        return this.settingsStore;
    }

    public Set getObservedIds() {
        return this.observedIds;
    }

    public Set getChangedIds() {
        return this.changedIds;
    }

    public Set getDeletedIds() {
        return this.deletedIds;
    }

    public Map getActiveDownloads() {
        return this.activeDownloads;
    }

    public RequestTokens getFetchTracker() {
        return this.fetchTracker;
    }

    /**
     * The connection count from the settings is used directly as the parallel download limit.
     */
    public int getMaxParallelDownloads() {
        return this.settingsStore.getDownloadConnections();
    }

    public interface DownloadCallback {
        void onDownload(DownloadEntity downloadEntity);
    }

    public void findDownloadAsync(final String type, final String mediaId, final DownloadCallback callback) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                findDownload(type, mediaId, callback);
            }
        });
    }

    private void findDownload(String type, String mediaId, DownloadCallback callback) {
        // The DAO result is read on the executor and captured in a final local, so the runnable
        // posted to the main thread sees it. The callback receives whatever findLatestByMedia
        // returned, without any check.
        final DownloadEntity existing = this.downloadDao.findLatestByMedia(type, mediaId);
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDownload(existing);
            }
        });
    }

    public interface DownloadListCallback {
        void onList(List list);
    }

    public void loadDownloadListAsync(final long batchId, final DownloadListCallback callback) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                loadDownloadList(batchId, callback);
            }
        });
    }

    private void loadDownloadList(long batchId, DownloadListCallback callback) {
        final List list = this.downloadDao.getByBatch(batchId);
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onList(list);
            }
        });
    }

    public interface IdSetCallback {
        void onIds(Set set);
    }

    public void getDownloadedEpisodeIds(final long seasonId, final IdSetCallback callback) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                loadIdSet(seasonId, callback);
            }
        });
    }

    private void loadIdSet(long seasonId, IdSetCallback callback) {
        // Copying into a HashSet drops duplicate episode ids, and the callback gets a set it can
        // look ids up in.
        final Set ids = new HashSet(this.downloadDao.getEpisodeIdsBySeason(seasonId));
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onIds(ids);
            }
        });
    }

    public interface StringCallback {
        void onString(String str);
    }

    public void resolveSubtitleUriAsync(final String folderUri, final StringCallback callback) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                resolveSubtitleUri(folderUri, callback);
            }
        });
    }

    private void resolveSubtitleUri(String folderUri, StringCallback callback) {
        // A null or empty folder URI yields null without building a TreeStorage, so the callback
        // still runs, with null.
        final String name = folderUri != null && !folderUri.isEmpty()
                ? new TreeStorage(this.context, Uri.parse(folderUri)).displayName()
                : null;
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onString(name);
            }
        });
    }

    /**
     * Below API 29 (Q) this returns without doing anything. From Q on, it calls markPending on the
     * entity's contentUri through MediaStoreStorage. The controller invokes it through the lambda
     * passed in the constructor.
     */
    private void persistUriPermission(DownloadEntity entity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        new MediaStoreStorage(this.context).markPending(entity.contentUri);
    }

    public interface ResultCallback {
        void onResult(boolean z);
    }

    public void checkMovableAsync(final DownloadEntity entity, final ResultCallback callback) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                checkMovable(entity, callback);
            }
        });
    }

    private void checkMovable(DownloadEntity entity, ResultCallback callback) {
        // The callback only learns whether the file still exists at contentUri under the entity's
        // storage backend.
        boolean canMove = getStorageHandle(entity).exists(entity.contentUri);
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(canMove);
            }
        });
    }

    /**
     * reloadQueue and restoreQueue both go through refreshQueue, which runs reconcile(false) on
     * the executor. forceRefreshQueue differs only in passing true.
     */
    public void reloadQueue() {
        refreshQueue();
    }

    public void forceRefreshQueue() {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                refreshQueueNow();
            }
        });
    }

    public void restoreQueue() {
        refreshQueue();
    }

    public void pauseDownload(final long id) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                pauseByIdNow(id);
            }
        });
    }

    public void removeDownload(final long id, final boolean deleteFile) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                removeNow(id, deleteFile);
            }
        });
    }

    public void resumeDownload(final long id) {
        // When blocked, the resume is dropped on the caller's thread and nothing is submitted.
        if (this.blockCheck.isBlocked()) {
            return;
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                resumeNow(id);
            }
        });
    }

    public void pauseGroup(final long batchId) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                pauseGroupNow(batchId);
            }
        });
    }

    public void resumeGroup(final long batchId) {
        if (this.blockCheck.isBlocked()) {
            return;
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                resumeGroupNow(batchId);
            }
        });
    }

    public void removeGroup(final long batchId, final boolean deleteFile) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupNow(batchId, deleteFile);
            }
        });
    }

    public void updateFlag(final long id, final boolean value) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                updateFlagNow(id, value);
            }
        });
    }

    private void refreshQueueNow() {
        this.downloadQueue.reconcile(true);
    }

    private void pauseByIdNow(long id) {
        DownloadEntity download = this.downloadDao.getById(id);
        // Short-circuit order matters: a missing row skips pauseNow. The queue is reconciled only
        // when the download was actually in an active state and got paused.
        if (download != null && pauseNow(download)) {
            this.downloadQueue.reconcile(false);
        }
    }

    private void resumeNow(long id) {
        DownloadEntity download = this.downloadDao.getById(id);
        if (download != null && requeueDownload(download)) {
            this.downloadQueue.reconcile(false);
        }
    }

    private void pauseGroupNow(long batchId) {
        // The non-short-circuit |= runs pauseNow on every part even after one has changed, and the
        // single reconcile runs once at the end. For example, with three parts of which one is
        // active, one pause happens, changed ends true, and reconcile runs once.
        boolean changed = false;
        for (DownloadEntity part : this.downloadDao.getByBatch(batchId)) {
            changed |= pauseNow(part);
        }
        if (changed) {
            this.downloadQueue.reconcile(false);
        }
    }

    private void resumeGroupNow(long batchId) {
        boolean changed = false;
        // Same pattern as pausing a group: each part is tried, and only PAUSED or FAILED parts are
        // requeued.
        for (DownloadEntity part : this.downloadDao.getByBatch(batchId)) {
            changed |= requeueDownload(part);
        }
        if (changed) {
            this.downloadQueue.reconcile(false);
        }
    }

    private void updateFlagNow(long id, boolean value) {
        // The flag is written as 1 or 0 together with the current time. Reconcile runs only when
        // the update reports at least one row changed, so an unknown id causes no queue pass.
        if (this.downloadDao.setScheduled(id, value ? 1 : 0, System.currentTimeMillis()) > 0) {
            this.downloadQueue.reconcile(false);
        }
    }

    public boolean isPausedByUser() {
        return this.settingsStore.isDownloadWifiOnly();
    }

    public interface FlagCallback {
        void onFlag(boolean z);
    }

    public void applySettings(FlagCallback callback) {
        if (this.blockCheck.isBlocked()) {
            return;
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                applyCurrentSettings(callback);
            }
        });
    }

    private void applyCurrentSettings(FlagCallback callback) {
        // The schedule setting becomes flag 1 or 0, and the same flag, folder and timestamp are
        // applied to every id returned by getNewIds.
        int targetFlag = this.settingsStore.isDownloadScheduleEnabled() ? 1 : 0;
        long requestedAt = System.currentTimeMillis();
        String targetFolder = this.settingsStore.getDownloadFolderUri();
        int modified = 0;
        for (Long id : this.downloadDao.getNewIds()) {
            // Each queueIfNew call returns its updated row count, and the counts are summed.
            // modified therefore counts the rows actually changed, not the number of ids listed.
            modified += this.downloadDao.queueIfNew(id.longValue(), targetFlag, targetFolder, requestedAt);
        }
        if (modified > 0) {
            this.downloadQueue.reconcile(false);
            // The callback fires only when some row changed. It reports true when the schedule
            // flag was applied as 1.
            if (callback != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFlag(targetFlag != 0);
                    }
                });
            }
        }
    }

    public void applySettingsTo(final long id, final FlagCallback callback) {
        if (this.blockCheck.isBlocked()) {
            return;
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                applySettingsNow(id, callback);
            }
        });
    }

    private void applySettingsNow(long id, FlagCallback callback) {
        int targetFlag = this.settingsStore.isDownloadScheduleEnabled() ? 1 : 0;
        // Single-row version of applyCurrentSettings. The row count from queueIfNew decides
        // whether the queue is reconciled and the callback is posted.
        if (this.downloadDao.queueIfNew(id, targetFlag, this.settingsStore.getDownloadFolderUri(), System.currentTimeMillis()) > 0) {
            this.downloadQueue.reconcile(false);
            if (callback != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFlag(targetFlag != 0);
                    }
                });
            }
        }
    }

    public void updateTimestamp(final long id) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                updateTimestampNow(id);
            }
        });
    }

    private void updateTimestampNow(long id) {
        // Reconcile follows only when the timestamp update touched a row.
        if (this.downloadDao.touchUpdatedAt(id, System.currentTimeMillis()) > 0) {
            this.downloadQueue.reconcile(false);
        }
    }

    public interface SubtitleCallback {
        void onSubtitle(StorageResolver.VolumeStats volumeStats, boolean z, String str, boolean z2);
    }

    public void fetchSubtitleInfo(SubtitleCallback callback) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                fetchSubtitleNow(callback);
            }
        });
    }

    private void fetchSubtitleNow(SubtitleCallback callback) {
        String folderUri = this.settingsStore.getDownloadFolderUri();
        // Calling isEmpty here requires getDownloadFolderUri to return a non-null string. An empty
        // string means no folder is chosen, but a backend is still built from it.
        boolean hasFolder = !folderUri.isEmpty();
        StorageBackend backend = StorageUtils.create(this.context, folderUri);
        boolean seekable = backend.supportsSeek();
        // Volume stats are read only from a backend that supports seeking; otherwise null is
        // passed. The name is filled only when a folder is set and the backend is a TreeStorage.
        final StorageResolver.VolumeStats stats = seekable ? backend.getVolumeStats() : null;
        final String name = hasFolder && (backend instanceof TreeStorage) ? ((TreeStorage) backend).displayName() : null;
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSubtitle(stats, hasFolder, name, seekable);
            }
        });
    }

    public boolean isNetworkAllowed() {
        return this.settingsStore.canDownloadSubtitles(this.appSettings.isDownloadSubtitles());
    }

    public void compactDatabase() {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                downloadDao.countActive();
            }
        });
    }

    public interface CountCallback {
        void onCount(int i);
    }

    public void checkForUpdates(boolean throttled, CountCallback callback) {
        if (!this.availability.isAvailable()) {
            return;
        }
        // Availability is checked on the caller's thread, then again on the executor.
        long now = System.currentTimeMillis();
        // Throttled calls run at most once per 30 seconds.
        if (throttled && now - this.lastRefreshMillis < 30000) {
            return;
        }
        // The timestamp is set before the sync runs, so a sync that finds nothing still opens a
        // new 30-second window. Example: a run at t=0, a throttled call at t=20000 is dropped, and
        // a throttled call at t=31000 runs. An unthrottled call always runs and restarts the
        // window.
        this.lastRefreshMillis = now;
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                countPendingUpdates(callback);
            }
        });
    }

    private void countPendingUpdates(CountCallback callback) {
        // Availability can change while the task waits in the queue, so it is tested again before
        // any network work.
        if (!this.availability.isAvailable()) {
            return;
        }
        // A new DownloadSyncer is built for each run from a site client, the DAO, the current
        // folder setting and the system clock. Its sync result is the count passed on, and only a
        // positive count with a non-null callback is reported.
        int updated = new DownloadSyncer(new SiteDownloadsClient(this.siteApiProvider), this.downloadDao, this.settingsStore.getDownloadFolderUri(), System::currentTimeMillis).sync();
        if (updated <= 0 || callback == null) {
            return;
        }
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCount(updated);
            }
        });
    }

    public interface StartCallback {
        void onStart(boolean z, long j, boolean z2);
    }

    /**
     * Returns false without scheduling anything when blockCheck.isBlocked() is true. True
     * only means the task was submitted.
     */
    public boolean startById(final long id) {
        if (this.blockCheck.isBlocked()) {
            return false;
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                startNow(id);
            }
        });
        return true;
    }

    /**
     * A missing row ends the task silently. startById has already returned true by then.
     */
    private void startNow(long id) {
        DownloadEntity pending = this.downloadDao.getById(id);
        if (pending == null) {
            return;
        }
        long requestedAt = System.currentTimeMillis();
        // A NEW download gets the current folder written with flag 1; any other state goes through
        // setScheduled with flag 1.
        boolean changed = DownloadController.statusOf(pending) == DownloadState.NEW
                ? this.downloadDao.queueIfNew(id, 1, this.settingsStore.getDownloadFolderUri(), requestedAt) > 0
                : this.downloadDao.setScheduled(id, 1, requestedAt) > 0;
        if (changed) {
            // The row is read again after the write so requeueDownload sees the updated state.
            // requeueDownload itself acts only on PAUSED or FAILED rows, and the queue is
            // reconciled either way once the write changed something.
            DownloadEntity reloaded = this.downloadDao.getById(id);
            if (reloaded != null) {
                requeueDownload(reloaded);
            }
            this.downloadQueue.reconcile(false);
        }
    }

    public void startDownload(final DownloadEntity download, final StartCallback callback) {
        // The start event is logged on the caller's thread before the duplicate check. It is
        // recorded even when the download is then not inserted.
        AnalyticsEvents.trackPlaybackEvent("download_start", download.type, download.mediaId, download.episodeId, download.resolution, null);
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                startDownloadNow(download, callback);
            }
        });
    }

    private void startDownloadNow(DownloadEntity download, StartCallback callback) {
        // True when no row with the same type and linkId remains. A finished row whose file is
        // gone is deleted during the check and counts as absent.
        final boolean inserted = isDuplicate(download);
        if (inserted) {
            // The current folder and schedule flag are written onto the entity before insert, and
            // the id returned by insert is stored back on the same object.
            stampSettings(download);
            download.id = this.downloadDao.insert(download);
            this.downloadQueue.reconcile(false);
        }
        // The links screen reads the answer as (hasDub, conflictingId, soonExpiry). The queue keeps no
        // dub flag, so hasDub is false; the id is the new row's, and soonExpiry is the priority set by
        // stampSettings: the download waits for the download window. A download already in the list
        // is not queued again and gets no answer, so nothing reports a start.
        if (callback != null && inserted) {
            final long id = download.id;
            final boolean prioritized = download.scheduled != 0;
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStart(false, id, prioritized);
                }
            });
        }
    }

    public interface StartBatchCallback {
        void onStartResult(int i, int i2, boolean z, long j);
    }

    public void startBatch(final List downloads, final StartBatchCallback callback) {
        // An empty list returns with no callback. The batch id is read from the first entry on the
        // caller's thread, so every entry is reported under that id.
        if (downloads.isEmpty()) {
            return;
        }
        final long batchId = ((DownloadEntity) downloads.get(0)).batchId;
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                startBatchNow(downloads, callback, batchId);
            }
        });
    }

    private void startBatchNow(List downloads, StartBatchCallback callback, long batchId) {
        List accepted = new ArrayList(downloads.size());
        for (DownloadEntity download : (List<DownloadEntity>) downloads) {
            // Each entry is checked against the database on its own. Rows that already exist are
            // left out of the insert and counted as skipped.
            if (isDuplicate(download)) {
                stampSettings(download);
                accepted.add(download);
            }
        }
        if (!accepted.isEmpty()) {
            // The returned ids are matched to the accepted entries by index, so the insert must
            // return one id per entity in the same order.
            List ids = this.downloadDao.insertAll(accepted);
            for (int i = 0; i < accepted.size(); i++) {
                DownloadEntity download = (DownloadEntity) accepted.get(i);
                download.id = ((Long) ids.get(i)).longValue();
                AnalyticsEvents.trackPlaybackEvent("download_start", download.type, download.mediaId, download.episodeId, download.resolution, null);
            }
            this.downloadQueue.reconcile(false);
        }
        if (callback != null) {
            final int started = accepted.size();
            // Example: with five downloads of which two already exist, started is 3 and skipped is
            // 2. priority comes from the first accepted entry's scheduled flag. The callback runs
            // even when nothing was accepted, reporting 0, 5 and false.
            final int skipped = downloads.size() - started;
            final boolean priority = started > 0 && ((DownloadEntity) accepted.get(0)).scheduled != 0;
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStartResult(started, skipped, priority, batchId);
                }
            });
        }
    }

    /**
     * Copies the current folder setting and the schedule flag (1 when scheduling is enabled, else
     * 0) onto the entity. Callers run this before inserting.
     */
    private void stampSettings(DownloadEntity download) {
        download.folderUri = this.settingsStore.getDownloadFolderUri();
        download.scheduled = this.settingsStore.isDownloadScheduleEnabled() ? 1 : 0;
    }

    public void releaseUri(String uriString) {
        // Null or empty strings are dropped on the caller's thread, before anything is queued.
        if (uriString == null || uriString.isEmpty()) {
            return;
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                releaseUriNow(uriString);
            }
        });
    }

    private void releaseUriNow(String uriString) {
        // The grant is kept while any download row still points at this folder, or while it is the
        // currently chosen download folder.
        if (this.downloadDao.countByFolder(uriString) > 0) {
            return;
        }
        if (uriString.equals(this.settingsStore.getDownloadFolderUri())) {
            return;
        }
        try {
            // Read and write grant flags.
            this.context.getContentResolver().releasePersistableUriPermission(Uri.parse(uriString), 1 | 2);
        } catch (SecurityException ignored) {
        }
    }

    public void refreshQueue() {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                refreshQueueKeepingWork();
            }
        });
    }

    public void fetchQueue(QueueCallback callback) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                fetchQueueNow(callback);
            }
        });
    }

    private void refreshQueueKeepingWork() {
        this.downloadQueue.reconcile(false);
    }

    /**
     * Unlike the other tasks, this callback runs on the executor thread, not through mainHandler.
     * A RuntimeException from reconcile turns into an empty list instead of leaving the callback
     * uncalled.
     */
    private void fetchQueueNow(QueueCallback callback) {
        List launched;
        try {
            launched = this.downloadQueue.reconcile(false);
        } catch (RuntimeException ignored) {
            launched = Collections.emptyList();
        }
        callback.onQueue(launched);
    }

    /**
     * True when no download with this type and linkId remains.
     */
    private boolean isDuplicate(DownloadEntity download) {
        DownloadEntity existing = this.downloadDao.findByLink(download.type, download.linkId);
        // A finished download whose file is gone no longer counts as existing.
        if (existing != null && DownloadController.statusOf(existing) == DownloadState.DONE && !getStorageHandle(existing).exists(existing.contentUri)) {
            // Deleting the stale row here lets the caller's insert take its place.
            this.downloadDao.delete(existing);
            existing = null;
        }
        return existing == null;
    }

    public interface QueueCallback {
        void onQueue(List list);
    }

    private boolean requeueDownload(DownloadEntity download) {
        long id = download.id;
        DownloadState status = DownloadController.statusOf(download);
        // Only PAUSED and FAILED downloads are requeued; every other state returns false and
        // leaves the row alone.
        if (status != DownloadState.PAUSED && status != DownloadState.FAILED) {
            return false;
        }
        // For errorCode 5, MoveMode.select is given two inputs: whether the source backend
        // supports seeking, and whether the row's folder equals the current folder setting.
        // folderUri must be non-null for the equals call.
        if (download.errorCode == 5) {
            StorageBackend source = getStorageHandle(download);
            String target = this.settingsStore.getDownloadFolderUri();
            MoveMode mode = MoveMode.select(source.supportsSeek(), download.folderUri.equals(target));
            if (mode == MoveMode.MOVE) {
                // In MOVE mode the old file and its part rows are removed and the row restarts in
                // the current folder, before the status is set to QUEUED below.
                source.delete(download.contentUri);
                this.downloadDao.deleteParts(id);
                this.downloadDao.restartInFolder(id, target, System.currentTimeMillis());
            }
        }
        // Every accepted row ends up QUEUED with a fresh timestamp and its notifications cleared.
        this.downloadDao.updateStatus(id, DownloadState.QUEUED.name(), 0, System.currentTimeMillis());
        this.notifier.cancelNotifications(id);
        return true;
    }

    private boolean pauseNow(DownloadEntity download) {
        // Only states that DownloadState reports as active can be paused.
        if (!DownloadController.statusOf(download).isActive()) {
            return false;
        }
        // The row is marked PAUSED first. Then its work is cancelled, its notifications cleared,
        // and its entry dropped from activeDownloads.
        this.downloadDao.updateStatus(download.id, DownloadState.PAUSED.name(), 0, System.currentTimeMillis());
        this.downloadQueue.cancelWork(download.id);
        this.notifier.cancelNotifications(download.id);
        this.activeDownloads.remove(Long.valueOf(download.id));
        return true;
    }

    /**
     * Work is cancelled before the row is touched. Status comes from the entity in memory, so it
     * is the state before removal. Unfinished downloads log a cancel event and always lose their
     * files; finished ones only when deleteFile is set, together with the subtitle files listed in
     * subtitlesJson.
     */
    private void removeDownloadNow(DownloadEntity download, boolean deleteFile) {
        long id = download.id;
        this.downloadQueue.cancelWork(id);
        this.downloadDao.delete(download);
        this.downloadDao.deleteParts(id);
        this.notifier.cancelNotifications(id);
        this.activeDownloads.remove(Long.valueOf(id));
        boolean notDone = DownloadController.statusOf(download) != DownloadState.DONE;
        if (notDone) {
            AnalyticsEvents.trackPlaybackEvent("download_cancel", download.type, download.mediaId, download.episodeId, download.resolution, null);
        }
        if (deleteFile || notDone) {
            StorageBackend storage = getStorageHandle(download);
            storage.delete(download.contentUri);
            // Subtitle files are deleted through the same backend as the main file, using each
            // parsed source's url.
            for (SubtitleFetcher.SubtitleSource subtitle : SubtitleFetcher.parseSubtitles(download.subtitlesJson)) {
                storage.delete(subtitle.url);
            }
        }
    }

    private void removeNow(long id, boolean deleteFile) {
        DownloadEntity download = this.downloadDao.getById(id);
        // A row already gone means nothing to remove and no reconcile.
        if (download == null) {
            return;
        }
        removeDownloadNow(download, deleteFile);
        this.downloadQueue.reconcile(false);
    }

    private void removeGroupNow(long batchId, boolean deleteFile) {
        List<DownloadEntity> parts = this.downloadDao.getByBatch(batchId);
        for (DownloadEntity part : parts) {
            removeDownloadNow(part, deleteFile);
        }
        // An empty batch skips the reconcile.
        if (!parts.isEmpty()) {
            this.downloadQueue.reconcile(false);
        }
    }
}
