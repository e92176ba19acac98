package com.zenledor.android.feature.links;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.links.MediaItem;
import app.links.PlaybackSource;
import app.links.StreamItem;
import app.ui2.ConsumableValue;
import app.util.Clock;
import app.watch.StreamInfo;
import watch.StreamKey;

import com.zenledor.android.feature.speedtest.PreferredServerProvider;
import com.zenledor.android.feature.speedtest.SpeedResults;
import com.zenledor.android.feature.speedtest.SpeedTestGate;
import com.zenledor.android.feature.speedtest.SpeedTestRequest;
import com.zenledor.android.feature.speedtest.SpeedTestRunner;
import com.zenledor.android.feature.speedtest.SpeedTestController;
import com.zenledor.android.feature.speedtest.SpeedTestStatus2;
import com.zenledor.android.feature.speedtest.SpeedTestSummary;
import com.zenledor.android.models.links.EpisodeDto;

import container.AppContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Adapts {@link LinksPresenter} callbacks to LiveData consumed by the links UI. */
public class LinksViewModel extends ViewModel {

    /** Status event carrying a speed-test result and its message. */
    public static final class StatusEvent {

        /** How the speed test completed. */
        public final SpeedTestRunner.SpeedTestResults result;

        /** Status text. */
        public final String message;

        StatusEvent(SpeedTestRunner.SpeedTestResults result, String message) {
            this.result = result;
            this.message = message;
        }
    }

    /** Backing presenter; null until the view model has been initialized. */
    private LinksPresenter controller;

    /** Latest presenter state snapshot. */
    private LinksViewState state;

    private final MutableLiveData<LinksViewState> stateLive = new MutableLiveData<>();
    private final MutableLiveData<List<StreamItem>> trackList = new MutableLiveData<>();

    private final MutableLiveData<SpeedTestSummary> summaryLive = new MutableLiveData<>();
    private final MutableLiveData<ConsumableValue<StatusEvent>> eventLive = new MutableLiveData<>();

    private final MutableLiveData<ConsumableValue<Boolean>> dialogLive = new MutableLiveData<>();

    /** Publishes the derived list and summary from the current state, selection and resolution store. */
    private void refresh() {
        // refresh is reached from presenter, selector and scheduler callbacks. Any of these can
        // fire before the first state arrives, after restart clears it, or before initialize
        // creates the selector, so it publishes nothing until both exist.
        if (state == null || selector == null) return;
        // The links are first reordered using the scheduler's preferred server, the current time
        // and the store lookup. They are then resolved and sorted against the selector's display
        // state. hasEpisode relies on selector being non-null, which the guard above ensures.
        List<StreamItem> list = SpeedResults.resolveAndSort(
                LinkSelection.reorderLinks(state.visibleLinks, scheduler.get(), Clock.SYSTEM_CLOCK.now(),
                        episodeId -> hasEpisode(episodeId)),
                selector.createState(autoNext));
        // The cached position is applied only to the first item, and only when it has subs. This
        // matches the condition under which handleState queried it. A value of 0 means there is
        // nothing to apply.
        if (pendingEpisodeId > 0 && !list.isEmpty() && list.get(0).hasSubs) {
            list.set(0, list.get(0).withPosition(pendingEpisodeId));
        }
        trackList.setValue(list);
        // The summary is built from the unsorted visible links, not from the list published above.
        summaryLive.setValue(SpeedTestSummary.from(selector, state.visibleLinks, autoNext));
    }

    /** Builds the presenter that loads links and forwards its callbacks into the view model's live data. */
    private void startController(MediaItem source) {
        // Here source is the MediaItem argument, while this.source is the PlaybackSource stored by
        // initialize. That field must be set before this call.
        controller = new LinksPresenter(new LinksApiImpl(AppContainer.getInstance().getLinksRepository()), source,
                this.source, new LinksPresenter.LinksView() {
                    @Override
                    public void onSubscriptionRequired() {
                        dialogLive.setValue(new ConsumableValue<>(true));
                    }

                    @Override
                    public void onStateChanged(LinksViewState newState) {
                        // state is stored before handleState and refresh because both read it.
                        // handleState may reset currentKey and pendingEpisodeId first, so refresh
                        // never republishes the previous episode's position for a new episode.
                        state = newState;
                        stateLive.setValue(newState);
                        handleState(newState);
                        refresh();
                    }
                });
        // controller is assigned before loading starts. If the presenter reports synchronously,
        // handleState's controller.getCurrentSelection() already has a presenter.
        controller.refresh();
    }

    /** Collects the link of each visible item for the selector. */
    private List collectLinks() {
        // Before the first state arrives, the selector gets an empty list.
        if (state == null) return Collections.emptyList();
        List links = new ArrayList<>(state.visibleLinks.size());
        for (StreamItem item : state.visibleLinks) links.add(item.link);
        return links;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Speed-test request built by {@link #chooseOptions}; null when none is pending. */
    private SpeedTestRequest selection;

    /** Auto mode flag passed to the selector. */
    private boolean autoNext;

    /** Backing selector; runs speed tests and derives the display state. */
    private SpeedTestController selector;

    /** Server scheduler, used to re-sort the list when it reports a change (null until initialized). */
    private PreferredServerProvider scheduler;

    /** Key of the item whose cached position was last queried. */
    private StreamKey currentKey;

    /** Cached value from the position query applied to the first item (0 when none). */
    private long pendingEpisodeId;

    private PlaybackSource source;

    /** True once cleared; late cache results are ignored. */
    private boolean destroyed;

    /** One-shot flag letting handleState re-query the cache after a forced refresh. */
    private boolean forceReload;

    /** Applies a freshly resolved cache position to the list (all updates happen on the main thread). */
    private void onPendingIdResolved(StreamKey key, Long episodeId) {
        // Drops results that arrive after onCleared, and results for a key that stopped being
        // current while the query ran.
        if (destroyed || !key.equals(currentKey)) return;
        // A null result is treated like "none" and stored as 0.
        pendingEpisodeId = episodeId == null ? 0 : episodeId;
        refresh();
    }

    /** When the first ready link has subs, queries the cached position for the selected episode. */
    private void handleState(LinksViewState newState) {
        // The cache is queried only for a ready, non-empty list whose first link has subs.
        if (newState.state != LinksViewState.LoadState.READY || newState.visibleLinks.isEmpty()
                || !newState.visibleLinks.get(0).hasSubs) {
            return;
        }
        MediaItem item = controller.getCurrentSelection();
        EpisodeDto selected = newState.getSelectedEpisode();
        StreamKey key = StreamInfo.of(item.type, item.id,
                selected == null ? 0 : selected.id, 0, 0, 0).key;
        boolean changed = !key.equals(currentKey);
        // The query is repeated only for a new key or a forced refresh. Clearing forceReload here
        // means one forced refresh triggers at most one query.
        if (!changed && !forceReload) return;
        forceReload = false;
        if (changed) {
            currentKey = key;
            // Cleared so the previous key's position is not shown while the new query is pending.
            pendingEpisodeId = 0;
        }
        AppContainer.getInstance().getWatchSyncStore().query(key,
                savedId -> postPendingId(key, (Long) savedId));
    }

    /** Marshals a resolved episode id onto the main thread. */
    private void postPendingId(StreamKey key, Long savedId) {
        // Posting to the main looper keeps all updates on one thread. Messages still queued at
        // onCleared are removed there.
        mainHandler.post(() -> onPendingIdResolved(key, savedId));
    }

    /** True when the episode id exists in the resolution store. */
    private boolean hasEpisode(long episodeId) {
        return selector.getStore().getServerResult(episodeId) != null;
    }

    /** Returns the pending speed-test request. */
    public SpeedTestRequest getSelection() {
        return selection;
    }

    /** Builds a speed-test request for the current links and resolves the gate for it. */
    public SpeedTestGate.GateResult chooseOptions(boolean forceEnable) {
        selection = selector.buildRequest(collectLinks(), forceEnable);
        return SpeedTestGate.resolveGate(selector.getStatus(), selection);
    }

    /** Refreshes the presenter's items; re-queries the cached position unless the refresh already did. */
    public void forceRefresh() {
        if (controller == null) return;
        // If refreshItems reports a state synchronously, handleState consumes this flag and
        // queries there. If the flag is still set afterwards, the query runs once against the
        // current state.
        forceReload = true;
        controller.refreshItems();
        if (forceReload && state != null) handleState(state);
        // Reset so a later ordinary state change is not treated as forced.
        forceReload = false;
    }

    /** Cancels the current presenter and starts loading links for a new item. */
    public void restart(MediaItem source) {
        if (controller != null) controller.cancel();
        // With state null, refresh publishes nothing until the new presenter reports.
        state = null;
        startController(source);
    }

    /** Asks the presenter to reload. */
    public void pause() {
        controller.reload();
    }

    /** Stops pending callbacks, the presenter and the selector. */
    @Override
    protected void onCleared() {
        // destroyed is set first. A query result posted after the queue is cleared is still
        // ignored by onPendingIdResolved.
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        if (controller != null) {
            controller.cancel();
        }
        if (selector != null) {
            selector.stop();
        }
    }

    /** Returns the presenter's current item. */
    public MediaItem getCurrentSource() {
        return controller.getCurrentSelection();
    }

    /** LiveData of the sorted display list. */
    public LiveData<List<StreamItem>> getTrackList() {
        return trackList;
    }

    /** Removes the presenter's filter. */
    public void releasePlayer() {
        controller.clearFilter();
    }

    /** Runs the pending speed-test request, if any, and clears it. */
    public void releaseSelection() {
        if (selection != null) {
            selector.runTest(selection);
            // Cleared so each request runs at most once.
            selection = null;
        }
    }

    /** LiveData carrying speed-test status events. */
    public LiveData<ConsumableValue<StatusEvent>> getEventLiveData() {
        return eventLive;
    }

    /** Selects the link at the given index. */
    public void selectIndex(int position) { controller.selectEpisodeAt(position); }

    /** Passes the filter to the presenter. */
    public void setCallback(LinkFilterSelection callback) {
        controller.setFilter(callback);
    }

    /** Applies the auto mode and re-sorts the list. */
    public void setAutoNext(boolean auto) {
        autoNext = auto;
        // Both the field and the store are updated, because refresh reads the field through
        // createState.
        selector.getStore().setSortEnabled(auto);
        refresh();
    }

    /** LiveData of the latest selector summary. */
    public LiveData<SpeedTestSummary> getSummaryLive() {
        return summaryLive;
    }

    /** Returns the current speed-test status: quota counters, tier palette and probe config. */
    public SpeedTestStatus2 getSpeedTestStatus() {
        return selector.getStatus();
    }

    /** Exposes the presenter state stream. */
    public LiveData<LinksViewState> getStateLiveData() {
        return stateLive;
    }

    /** Cancels speed-test work. */
    public void reset() {
        selector.cancel();
    }

    /** LiveData carrying subscription-required events for the dialog. */
    public LiveData<ConsumableValue<Boolean>> getDialogLiveData() {
        return dialogLive;
    }

    /** Creates the speed-test runner and presenter once, then starts loading links. */
    public void initialize(MediaItem source, PlaybackSource sourceIntent) {
        // A ViewModel survives configuration changes, so calls after the first one are ignored.
        if (controller != null) return;
        AppContainer container = AppContainer.getInstance();
        // The selector is created before the presenter so the first state callback can already
        // build the list.
        selector = new SpeedTestController(container.getSpeedTestRepository(), container.getSpeedResultStore(),
                container.getSpeedProbeRunner(), new SpeedTestController.SpeedTestListener() {
                    @Override public void onError(SpeedTestRunner.SpeedTestResults result, String message) {
                        eventLive.setValue(new ConsumableValue<>(new StatusEvent(result, message)));
                    }

                    @Override
                    public void onDone() {
                        refresh();
                    }
                });
        // Read before startController so the first refresh uses the stored auto mode.
        autoNext = container.getSpeedResultStore().isSortEnabled();
        // Must be set before startController, which hands this.source to the presenter.
        this.source = sourceIntent;
        scheduler = container.getPreferredServerProvider();
        startController(source);
        selector.start(source.type, source.id);
        scheduler.refresh(() -> refresh());
    }
}
