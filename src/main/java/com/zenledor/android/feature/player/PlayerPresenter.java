/*
 * Runs a media3 player screen: it loads a MediaTrack, looks up saved progress, decides where to
 * start and then starts playback, with repeating tasks posted on one main-thread Handler.
 * PlaybackController reports back through the PlaybackListener callbacks (onReady, onBuffering,
 * onError, onEnded). These callbacks drive the retry budget, connectivity recovery, the fallback
 * error clip, dialogs and progress reports. Helper controllers built in the constructor share the
 * binding, the player and the handler, and decisions that leave the screen are handed to
 * PlayerHost. The expected order is setCurrentItem, then loadMedia for each track, then release at
 * the end; work that needs a resumed activity waits in pendingAction until the lifecycle
 * observer's onResume.
 */
package com.zenledor.android.feature.player;

import app.api.SubscriptionRepository;
import entitlements.DeviceType;
import entitlements.Entitlements;
import app.focus.KeyAction;
import app.player.PlaybackController;
import app.player.SubtitleStyleStore;
import app.player.menu.LinkSelectionListener;
import app.player.menu.SettingsPanel;
import app.player2.AdData;
import app.player2.ExternalPlayerLauncher;
import app.player2.FullscreenHelper;
import app.player2.MediaTrack;
import app.player2.ScaleMode;
import app.player2.SectionDelegate;
import app.player2.SubtitleUtils;
import app.settings2.PreferenceStore;
import app.ui.binding.PlayerLayoutBinding;
import app.ui.common.FocusOverlay;
import app.ui2.OrientationUtils;
import app.util.UiThread;
import app.util.NetworkUtil;
import app.watch.EpisodeProgress;
import app.watch.WatchSyncStore;
import app.watch.StreamInfo;

import container.AppContainer;

import app.links.PlayerApp;

import androidx.media3.common.PlaybackException;

import com.bumptech.glide.Glide;

import com.zenledor.android.R;
import com.zenledor.android.core.analytics.PlaybackTracker;
import com.zenledor.android.core.config.SubtitlePrefs;
import com.zenledor.android.data.local.WatchHistory;
import com.zenledor.android.models.SubtitleModel;
import com.zenledor.android.utils.ToastHelper;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.media3.ui.PlayerView;

/**
 * Drives the custom player screen: playback, progress saving, error handling,
 * fullscreen and D-pad key routing.
 */
public class PlayerPresenter implements PlaybackController.PlaybackListener {

    /**
     * progressSaver writes progress every 10000 ms (10 s) while it is scheduled, and watchTracker
     * checks for the 90% mark every 1000 ms.
     */
    private static final long PROGRESS_SAVE_INTERVAL = 10000L;
    private static final long WATCH_CHECK_INTERVAL = 1000L;

    /**
     * Implemented by the screen that owns the presenter. The presenter never leaves the screen by
     * itself; it asks the host to stop, exit, play the next item or reset audio, and it pulls the
     * link selection and track source from the host when a picker opens.
     */
    public interface PlayerHost {
        @Nullable
        LinkSelectionListener getCurrentSelection();

        @NonNull
        SettingsPanel.TrackSource getTrackSelector();

        /** Lets the host handle a playback error; false falls back to the error clip. */
        boolean shouldRetry(int statusCode);

        /** Called once the viewer has watched 90% of the video. */
        void onCloseRequested();

        /** Plays the next item. */
        void playNext();

        /** Called when playback ends and a next item is available. */
        void onPlaybackPaused();

        /** Called once playback actually starts. */
        void onPlaybackStarted();

        /** Called when playback should stop and the player should be left. */
        void onStopRequested();

        /** Called when the audio track failed to load. */
        void resetAudioTrack();

        /** Called when fullscreen mode changes. */
        void onFullscreenChanged(boolean fullscreen);

        /** Called when controls show/hide so host can dim other UI. */
        void onControlsVisibilityChanged(boolean visible);

        /**
         * Called from the idle timer's onTimeout callback, which is set up in the constructor.
         */
        void onExit();
    }

    private final androidx.appcompat.app.AppCompatActivity activity;
    private final PlayerLayoutBinding binding;
    /**
     * Remote progress store: saveProgress writes to it per source id, and loadMedia reads from it
     * before starting a remote track.
     */
    private final app.watch.WatchSyncStore playbackRepository;
    /**
     * Passed to the ad overlay and used by startPlayback to update watch counts.
     */
    private final app.api.SubscriptionRepository historyRepository;
    private final app.settings2.PreferenceStore settings;
    private final PlayerHost host;
    private final PlayerViewHolder views;
    private final PlaybackController player;
    /**
     * True only for DeviceType.TV; it gates handleKeyEvent and the automatic focus requests.
     */
    private final boolean tvMode;

    /**
     * Retry budget for the current track; it is reset by loadMedia and each time onReady reports
     * playing, so every good run restores the full budget.
     */
    private final RetryPolicy retryPolicy = new RetryPolicy();
    /**
     * The runnables in this class are posted on this main-looper handler, and several helper
     * controllers share the same handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdOverlayController adController;
    private final SettingsPanel playbackController;
    private final PlayerGestureController controlsManager;
    private final ConnectivityDialogController retryHandler;
    private final ControlsVisibilityController idleTimer;
    /**
     * Local watch marks: loadMedia marks the poster, and each progress report marks the episode
     * key.
     */
    private final WatchHistory localStorage;
    private final PlayerControlsVisibility lockController;
    private final SeekPreviewOverlay mediaSession;

    // Action deferred until the activity is resumed.
    private Runnable pendingAction;
    /**
     * Read from entitlements in bindListeners; setFullscreen shows the volume and brightness
     * sliders only when this is true.
     */
    private boolean gesturesEnabled = true;

    /**
     * Needed before loadMedia so that saved progress is looked up and progress and watch counts
     * are reported; while it is null these steps are skipped.
     */
    private SectionDelegate currentItem;
    private MediaTrack currentMedia;
    private PlaybackTracker analytics;

    /**
     * Set by startPlayback and cleared by loadMedia; reportProgress and handleKeyEvent do nothing
     * while it is false.
     */
    private boolean playbackStarted;
    /**
     * Set when onReady first reports playing for a track and cleared by loadMedia; it feeds the
     * buffering timeout and PlayerErrors.resolveSource.
     */
    private boolean wasPaused;
    private boolean startFromBeginning;    // no saved progress was found for this item
    /**
     * Set by onError for fatal errors; focusRetryTask and PlaybackErrorListener.isConnected
     * restore the player only while it is set, and clear it when they do.
     */
    private boolean playbackError;
    /**
     * Makes host.onCloseRequested fire once per track; loadMedia clears it.
     */
    private boolean watchedMarked;
    /**
     * Set by setNextVisible; onEnded and the NEXT key act only when it is true.
     */
    private boolean hasNext;
    private boolean controlsVisible;
    /**
     * Set through setLocked; while true the controller is disabled, and key routing treats it like
     * an open settings panel.
     */
    private boolean controlsSuppressed;
    private boolean fullscreen;
    private boolean hasWatermark;
    private int topPadding;
    private boolean focusRequested;
    /**
     * Tracked so that dismissDialog, called from loadMedia, release and the error paths, can close
     * it.
     */
    private Dialog activeDialog;

    /**
     * Root height at construction time; setFullscreen(false) restores it.
     */
    private final int defaultHeight;
    /**
     * Starts at FIT; cycleScaleMode advances it one step per tap.
     */
    private ScaleMode scaleMode = ScaleMode.FIT;

    /** Persists progress every PROGRESS_SAVE_INTERVAL ms while playing. */
    private final Runnable progressSaver = new Runnable() {
        // Reposts itself, so it keeps running until clearScheduledTasks removes it; startPlayback
        // schedules the first run one interval after start.
        @Override public void run() {
            saveProgress();
            handler.postDelayed(this, PROGRESS_SAVE_INTERVAL);
        }
    };

    /** Fires host.onCloseRequested once the user has watched >= 90% of the video. */
    private final Runnable watchTracker = new Runnable() {
        // The percentage uses integer division: 5,400,000 of 6,000,000 ms gives 90 and fires,
        // while 899 of 1000 gives 89 and does not. The total > 0 check avoids dividing by zero
        // while the duration is unknown, and the task keeps polling after it fires.
        @Override public void run() {
            long total = player.getDuration();
            if (!watchedMarked && total > 0 && (player.getPosition() * 100L / total) >= 90) {
                watchedMarked = true;
                host.onCloseRequested();
            }
            handler.postDelayed(this, WATCH_CHECK_INTERVAL);
        }
    };

    /** Restarts playback shortly after a retry-worthy error. */
    private final Runnable focusRetryTask = new Runnable() {
        @Override public void run() {
            // Stops if release cleared the track, or if the connectivity callback already
            // recovered from the error.
            if (currentMedia == null || !playbackError) return;
            // When the activity is not resumed, this task parks itself in pendingAction, and
            // lifecycleObserver.onResume() runs it again later. It does not repost itself on the handler.
            if (!isActivityResumed()) {
                pendingAction = this;
                return;
            }
            // Cleared before restoring so that a later onError can flag a new failure.
            playbackError = false;
            player.restorePlayer(player.getPosition(), true);
        }
    };

    /**
     * Builds the PlaybackController first because most helpers take it, then wires listeners, and
     * registers the lifecycle observer last. The binding root must already have layout params,
     * because their height is read here.
     */
    public PlayerPresenter(@NonNull androidx.appcompat.app.AppCompatActivity activity,
                    @NonNull PlayerLayoutBinding binding,
                    @NonNull PlayerHost host) {
        this.activity = activity;
        this.binding = binding;
        this.host = host;

        AppContainer sl = AppContainer.getInstance();
        this.localStorage = new WatchHistory(activity);
        this.playbackRepository = AppContainer.getInstance().getWatchSyncStore();
        this.historyRepository = sl.getSubscriptionRepository();
        this.settings = sl.getPreferenceStore();
        DeviceType deviceType = sl.getDeviceType();
        this.tvMode = deviceType == DeviceType.TV;

        // The player reuses the API client's HTTP call factory, and its seek step depends on the
        // device type.
        this.player = new PlaybackController(activity, binding.playerView, sl.getApiClientFactory().getApiRetrofit().callFactory(),
                PlaybackController.seekIncrementFor(deviceType));
        this.playbackController = new SettingsPanel(binding.getRoot(), player, binding.playerView, settings, tvMode);
        this.mediaSession = new SeekPreviewOverlay(binding.playerView, handler);

        player.setListener(this);
        // Initial subtitle state comes from saved prefs; startPlayback checks areSubtitlesDisabled
        // before choosing a subtitle.
        player.setSubtitlesDisabled(new SubtitlePrefs(settings).isSubtitlesOff());

        this.views = new PlayerViewHolder(binding.playerView);
        this.controlsManager = new PlayerGestureController(activity, binding.playerView, player, views);
        this.adController = new AdOverlayController(activity, binding, views, player, historyRepository, handler);
        this.retryHandler = new ConnectivityDialogController(activity, handler, new PlaybackErrorListener());

        // On an idle timeout the host exits; on dismiss the quality picker opens in preview mode.
        this.idleTimer = new ControlsVisibilityController(binding, player, handler, tvMode,
                new ControlsVisibilityController.ControlsCallback() {
                    @Override public void onTimeout() {
                        host.onExit();
                    }
                    @Override public void onDismiss() {
                        startCasting(true);
                    }
                });

        this.lockController = new PlayerControlsVisibility(activity, binding.surfaceContainer,
                binding.trailerPanel, binding.posterImage, handler,
                PlayerPresenter.this::onLockChanged);

        // Height used by setFullscreen(false), taken from the layout.
        this.defaultHeight = binding.getRoot().getLayoutParams().height;

        bindListeners();
        activity.getLifecycle().addObserver(lifecycleObserver);
    }

    /** Manually start a local/CDN url (used for the "/error.mp4" fallback). */
    private void playFromPath(String mediaPath) {
        clearScheduledTasks();
        currentMedia = MediaTrack.createLocal(mediaPath, "mp4");
        playbackError = false;
        player.loadUrl(mediaPath, "mp4", 0);
        player.attachPlayerView();
        player.play();
    }

    private void reportProgress(@NonNull MediaTrack track, long position) {
        // Needs a source, an item and a started playback; otherwise nothing is stored. Positions
        // are in player milliseconds, and the current duration is sent with them.
        if (track.source == null || currentItem == null || !playbackStarted) return;
        localStorage.markWatched(currentItem.watchKey, track.code);
        StreamInfo src = track.source;
        playbackRepository.saveProgress(src.id,
                new WatchSyncStore.ProgressRecord(currentItem.title, currentItem.thumbnailUrl, track.id, track.name, src.parentId, src.number, src.subNumber, src.extraId),
                position, player.getDuration());
    }

    /**
     * The returned value goes straight to player.setResizeMode; any mode that is not listed falls
     * back to FIT's value.
     */
    private static int scaleModeValue(@NonNull ScaleMode mode) {
        switch (mode) {
            case ZOOM: return 4;
            case FILL: return 3;
            case FIT:
            default: return 0;
        }
    }

    /** Schedules a delayed retry; false if no retries are left. */
    private boolean retryPlayback() {
        if (!retryPolicy.shouldRetry()) return false;
        // Shows the loading state while the delayed retry is waiting.
        idleTimer.showLoading();
        // Removing the task before posting it keeps at most one retry pending, even if onError
        // fires twice.
        handler.removeCallbacks(focusRetryTask);
        handler.postDelayed(focusRetryTask, retryPolicy.delayMillis());
        return true;
    }

    private View getControlsView() {
        return binding.playerView.findViewById(R.id.focus_restore_id);
    }

    private boolean isControlFocused() {
        View controls = getControlsView();
        return controls != null && controls.isFocused();
    }

    /**
     * The seek preview is shown only when the key was handled in player mode.
     */
    private void seekBy(long delta, boolean showPreview) {
        player.seekBy(delta);
        if (showPreview) mediaSession.show(player.getPosition(), player.getDuration());
    }

    /** Asks whether to resume, start over or stop playback. */
    private void showResumeDialog(long saved) {
        // True only when the track's source has a positive number; it is passed to the dialog.
        boolean hasStreamExtra = currentMedia != null
                && currentMedia.source != null && currentMedia.source.number > 0;
        // The dialog's three actions resume at the saved milliseconds, restart at 0, or stop
        // through the host.
        activeDialog = PlayerDialogs.createTimedDialog(activity, saved, hasStreamExtra,
                () -> startPlaybackAt(saved),
                this::restartPlayback,
                host::onStopRequested);
    }

    /** Applies the saved "on resume" setting (always-ask shows the dialog). */
    private void applyResumeChoice(@Nullable Long savedPositionMs) {
        // ResumePreference picks the action from the saved position and the user's setting; null
        // means no usable saved position.
        ResumePreference.ResumeChoice action = ResumePreference.chooseResumeAction(savedPositionMs,
                new ResumePreference(settings).getResumeSetting());
        switch (action) {
            case ASK:
                showResumeDialog(savedPositionMs);
                return;
            case RESUME:
                startPlayback(savedPositionMs);
                return;
            // Any other choice starts from 0.
            default:
                startPlayback(0);
        }
    }

    private void dismissDialog() {
        if (activeDialog != null) {
            // The listener is removed first so that a dismissal from code does not run it.
            activeDialog.setOnDismissListener(null);
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    private void setPlaying(boolean play) {
        if (play) player.play();
        else player.pause();
        // Also tells the settings panel whether playback should resume after it closes.
        playbackController.setResumeAfter(play);
    }

    private void fadeOutOverlay() {
        // A 200 ms fade, after which hideSeekOverlay sets the panel to GONE; hideOverlayTask
        // triggers it.
        binding.hintPanel.animate()
                .alpha(0f)
                .setDuration(200)
                .withEndAction(this::hideSeekOverlay)
                .start();
    }

    private void handlePlaybackError(@Nullable MediaTrack track, int statusCode) {
        idleTimer.dismissControls();
        // The fallback clip is the server URL plus "uploads/error.mp4". It plays when there is no
        // track, when the track is local, or when the host declines to retry; otherwise the host
        // is left to handle the error.
        if (track == null || track.fromLocal || !host.shouldRetry(statusCode)) {
            playFromPath(AppContainer.getInstance().getAppSettings().getServerUrl() + "uploads/error.mp4");
        }
    }

    /**
     * Returns true when a FocusOverlay is active or when the focused view has no ancestor equal to
     * the player root. Returns false when nothing has focus or the root is reached while walking
     * up the parents.
     */
    private boolean isFocusInPlayer() {
        if (FocusOverlay.getCurrent() != null) return true;
        View focused = activity.getCurrentFocus();
        if (focused == null) return false;
        // True when the focused view lies outside the player root
        View root = binding.getRoot();
        View cursor = focused;
        while (cursor != null) {
            if (cursor == root) return false;
            cursor = cursor.getParent() instanceof View ? (View) cursor.getParent() : null;
        }
        return true;
    }

    /**
     * Applies the saved subtitle style, then binds each view to its handler by the field names
     * used here; for example, closeButton cycles the scale mode and lockButton opens the speed
     * picker.
     */
    private void bindListeners() {
        new SubtitleStyleStore(settings).applyTo(binding.playerView);

        views.centerControls.setOnClickListener(this::onBackClicked);
        // The cast picks the int-visibility listener overload for the method reference.
        binding.playerView.setControllerVisibilityListener(
                (PlayerView.ControllerVisibilityListener) this::onControlsVisibilityChanged);
        controlsManager.enable();
        views.closeButton.setOnClickListener(this::onScaleToggleClicked);

        Entitlements entitlements = AppContainer.getInstance().getEntitlements();
        gesturesEnabled = entitlements.isEnabled(Entitlements.Feature.PLAYER_GESTURES);
        views.brightnessPanel.setVisibility(
                entitlements.isEnabled(Entitlements.Feature.PLAYER_LOCK) ? View.VISIBLE : View.GONE);
        views.brightnessPanel.setOnClickListener(v -> onLockClicked(entitlements, v));
        views.lockButton.setOnClickListener(this::onOptionsClicked);
        views.nextButton.setOnClickListener(this::onSubtitlesClicked);
        views.fullscreenButton.setOnClickListener(this::onAudioClicked);
        views.fullscreenButton.setVisibility(View.VISIBLE);
        views.settingsButton.setOnClickListener(this::onHideControlsClicked);
        views.subtitleButton.setOnClickListener(this::onNextEpisodeClicked);
        // External players need both the server flag and the entitlement.
        if (!AppContainer.getInstance().getAppSettings().isExternalPlayer()
                || !entitlements.isEnabled(Entitlements.Feature.EXTERNAL_PLAYERS)) {
            views.skipBackButton.setVisibility(View.GONE);
        }
        views.playPauseButton.setOnClickListener(this::onMxPlayerClicked);
        views.skipForwardButton.setOnClickListener(this::onVlcClicked);
    }

    private void onBackClicked(View v) { activity.onBackPressed(); }
    private void onMxPlayerClicked(View v) { openExternalPlayer(PlayerApp.MX); }
    private void onVlcClicked(View v) { openExternalPlayer(PlayerApp.VLC); }

    /**
     * While the controls are visible the idle timer is locked; hiding them also hides the seek
     * preview. On TV the focus request is posted so that it runs after the visibility change
     * completes.
     */
    private void onControlsVisibilityChanged(int visibility) {
        controlsVisible = visibility == View.VISIBLE;
        idleTimer.setLocked(controlsVisible);
        if (!controlsVisible) {
            mediaSession.hide();
        } else if (tvMode) {
            binding.playerView.post(() -> requestFocusIfVisible());
        }
        host.onControlsVisibilityChanged(controlsVisible);
    }

    private void onScaleToggleClicked(View v) { cycleScaleMode(); }

    private void onLockClicked(Entitlements entitlements, View v) {
        // The entitlement is checked again at click time, not only when listeners are bound.
        if (entitlements.isEnabled(Entitlements.Feature.PLAYER_LOCK)) lockController.show();
    }

    private void onOptionsClicked(View v) { playbackController.showSpeedPicker(); }
    private void onSubtitlesClicked(View v) { playbackController.show(SettingsPanel.SettingsTab.SUBTITLES, host.getTrackSelector()); }
    private void onAudioClicked(View v) { playbackController.show(SettingsPanel.SettingsTab.AUDIO, host.getTrackSelector()); }
    private void onHideControlsClicked(View v) { startCasting(false); }
    private void onNextEpisodeClicked(View v) { host.playNext(); }

    private void cycleScaleMode() {
        scaleMode = scaleMode.next();
        player.setResizeMode(scaleModeValue(scaleMode));

        binding.hintText.setText(
                activity.getString(R.string.format_screen_size, activity.getString(scaleModeLabel(scaleMode))));
        // Cancels any running fade and resets alpha, so a tap during the 200 ms fade shows the
        // hint at full opacity.
        binding.hintPanel.animate().cancel();
        binding.hintPanel.setAlpha(1f);
        // Lifted by seek_overlay_up while the controls are visible, otherwise left in place.
        binding.hintPanel.setTranslationY(controlsVisible
                ? activity.getResources().getDimensionPixelSize(R.dimen.seek_overlay_up) : 0f);
        binding.hintPanel.setVisibility(View.VISIBLE);

        // Restarts the 1500 ms countdown, so repeated taps keep the hint visible.
        handler.removeCallbacks(hideOverlayTask);
        handler.postDelayed(hideOverlayTask, 1500L);
    }

    private static int scaleModeLabel(@NonNull ScaleMode mode) {
        switch (mode) {
            case ZOOM: return R.string.scale_zoom;
            case FILL: return R.string.scale_fill;
            case FIT:
            default: return R.string.scale_fit;
        }
    }
    /**
     * Kept as one instance so that removeCallbacks in cycleScaleMode and release matches the
     * runnable that was posted; a new method reference would not match.
     */
    private final Runnable hideOverlayTask = this::fadeOutOverlay;

    /** Hands the current video off to MX/VLC for the viewer's choice. */
    private void openExternalPlayer(@NonNull PlayerApp target) {
        MediaTrack track = currentMedia;
        // Does nothing without a track or without the EXTERNAL_PLAYERS entitlement.
        if (track == null || !AppContainer.getInstance().getEntitlements()
                .isEnabled(Entitlements.Feature.EXTERNAL_PLAYERS)) return;
        player.pause();
        // When there is no item, the title falls back to the text of currentTimeLabel.
        String title = currentItem != null ? currentItem.title : views.currentTimeLabel.getText().toString();
        ExternalPlayerLauncher.showChooser(activity, target, track.id, title,
                this::resumeIfAlive);
    }

    public void loadMedia(@NonNull MediaTrack track) {
        // Resets all per-track state before loading. Playback then starts in one of three ways: at
        // an explicit position, through the resume choice without a lookup, or after an
        // asynchronous progress lookup.
        clearScheduledTasks();
        wasPaused = false;
        dismissDialog();

        adController.dismiss();
        retryPolicy.reset();
        currentMedia = track;
        playbackStarted = false;
        focusRequested = false;
        playbackError = false;
        watchedMarked = false;

        idleTimer.restartTimer();
        // Stays hidden until setNextVisible(true) is called for this track.
        views.subtitleButton.setVisibility(View.GONE);

        // Analytics run only for remote tracks.
        if (analytics != null && !track.fromLocal) analytics.start();

        player.loadUrl(track.id, track.name, 0);

        // An explicit position skips both the progress lookup and the resume prompt.
        if (track.position != null) {
            startFromBeginning = false;
            startPlayback(track.position);
            return;
        }
        // Without a local flag, item or source there is nothing to look up, so the resume choice
        // gets null.
        if (track.fromLocal || currentItem == null || track.source == null) {
            applyResumeChoice(null);
            return;
        }

        // Look up the saved position before starting.
        localStorage.markPosterWatched(currentItem.id);
        // The result arrives through onMediaLoaded and moves to the main thread; onResolvedMedia
        // drops it if another track was loaded in the meantime.
        playbackRepository.loadProgress(track.source.id,
                value -> onMediaLoaded(track, (EpisodeProgress) value));
    }

    public long getPlaybackPosition() {
        return player.hasPlayer() ? player.getPosition() : 0L;
    }

    /** Position feed for [PlaybackTracker]. */
    @NonNull
    public PlaybackTracker.ProgressSource createProgressProvider() {
        return new PlaybackTracker.ProgressSource() {
            @Override public long position() { return getPlaybackPosition(); }
            @Override public long duration() {
                // Clamped so a negative duration reads as 0, and 0 when no player exists.
                return player.hasPlayer() ? Math.max(0L, player.getDuration()) : 0L;
            }
        };
    }

    public void release() {
        // Progress is saved first because saveProgress needs player.hasPlayer(), which no longer
        // holds after player.release().
        saveProgress();
        clearScheduledTasks();
        adController.dismiss();
        dismissDialog();

        lockController.cancelHide();
        idleTimer.dismissControls();

        handler.removeCallbacks(hideOverlayTask);

        mediaSession.hide();
        player.release();
        // Once this is null, focusRetryTask, saveProgress and PlaybackErrorListener.isConnected
        // all return early.
        currentMedia = null;

        retryHandler.stopAll();
        // After removal, onPause and onResume no longer reach the ad controller or run deferred
        // actions.
        activity.getLifecycle().removeObserver(lifecycleObserver);
    }

    /** Persists the current position (local + remote) for the active item. */
    public void saveProgress() {
        MediaTrack track = currentMedia;
        if (track == null || track.fromLocal || currentItem == null || !player.hasPlayer()) return;
        reportProgress(track, player.getPosition());
    }

    public void setLocked(boolean locked) {
        // A repeated value is ignored, so the controller is not shown again.
        if (controlsSuppressed == locked) return;
        controlsSuppressed = locked;
        updateControllerVisibility();
    }

    public void setCurrentItem(@Nullable SectionDelegate item) {
        currentItem = item;
        // Supplies the thumbnail for seek previews; null clears it.
        mediaSession.setThumbnailUrl(item == null ? null : item.thumbnailUrl);
    }

    public boolean isCastingActive() {
        // Hides the settings panel if it is showing and returns the result of hideIfShowing.
        return playbackController.hideIfShowing();
    }

    public void setFullscreen(boolean enabled) {
        fullscreen = enabled;
        android.view.View root = binding.getRoot();
        // New params on each call: MATCH_PARENT height in fullscreen, otherwise the height
        // captured in the constructor.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                enabled ? RelativeLayout.LayoutParams.MATCH_PARENT : defaultHeight);
        root.setLayoutParams(lp);

        if (enabled) {
            // Fullscreen uses immersive mode and the orientation for the device type, with padding
            // removed.
            FullscreenHelper.enableImmersive(activity);
            activity.setRequestedOrientation(OrientationUtils.deviceOrientation(AppContainer.getInstance().getDeviceType()));
            root.setPadding(0, 0, 0, 0);
        } else {
            // Leaving fullscreen clears the fullscreen flag and picks the orientation from the
            // device type and the is_tablet resource.
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            DeviceType deviceType = AppContainer.getInstance().getDeviceType();
            boolean tablet = activity.getResources().getBoolean(R.bool.is_tablet);
            activity.setRequestedOrientation(OrientationUtils.resolveOrientation(deviceType, tablet));
            root.setPadding(0, topPadding, 0, 0);
        }

        // HUD sliders + watermark only make sense in fullscreen.
        views.volumeSliderView.setVisibility(enabled && gesturesEnabled ? View.VISIBLE : View.GONE);
        views.brightnessSliderView.setVisibility(enabled && gesturesEnabled ? View.VISIBLE : View.GONE);
        // setWatermark() applies the same rule: the watermark shows only when fullscreen and a
        // watermark are both set.
        binding.thumbnail.setVisibility(enabled && hasWatermark
                ? View.VISIBLE : View.GONE);

        // The host is notified after the layout and visibility changes are applied.
        host.onFullscreenChanged(enabled);
    }

    private void onLockChanged(boolean locked) {
        updateControllerVisibility();
    }

    /** Unlocks the controls if they are locked; returns whether it did. */
    public boolean unlockIfLocked() {
        // Returns false, and changes nothing, when the lock is not showing.
        if (!lockController.isVisible()) return false;

        lockController.hide();
        return true;
    }

    public void setNextVisible(boolean has) {
        hasNext = has;
        // subtitleButton is the view that bindListeners wires to onNextEpisodeClicked.
        views.subtitleButton.setVisibility(has ? View.VISIBLE : View.GONE);
    }

    public PlayerViewHolder getViews() {
        return views;
    }

    public void setTitle(@Nullable String title) {
        views.speedLabel.setText(title);
    }

    public void setAnalytics(@Nullable PlaybackTracker tracker) {
        analytics = tracker;
        // Seek transitions are forwarded to the tracker, and the callback is cleared when the
        // tracker is null.
        player.setTransitionCallback(tracker == null ? null : tracker::recordSeek);
    }

    public void setAdInfo(@Nullable AdData ad) { adController.setAd(ad); }

    public void setMetadataText(@Nullable String currentTime, @Nullable String genre, @Nullable String tag) {
        // A null currentTime keeps the old label. With genre "Drama" and tag "HD" the label uses
        // R.string.text_and; with only "Drama" it shows "Drama"; with neither it is empty and
        // hidden.
        if (currentTime != null) views.currentTimeLabel.setText(currentTime);
        boolean hasGenre = genre != null && !genre.isEmpty();
        boolean hasTag = tag != null && !tag.isEmpty();
        String total;
        if (hasGenre && hasTag) total = activity.getString(R.string.text_and, genre, tag);
        else if (hasGenre) total = genre;
        else if (hasTag) total = tag;
        else total = "";
        views.totalTimeLabel.setText(total);
        views.totalTimeLabel.setVisibility(total.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setWatermark(boolean visible, @Nullable String url) {
        hasWatermark = visible;
        // A null or empty URL keeps whatever image is already loaded.
        if (url != null && !url.isEmpty()) {
            Glide.with(activity).load(url).into(binding.thumbnail);
        }
        // Visible only while both the watermark and fullscreen are on.
        binding.thumbnail.setVisibility(visible && fullscreen ? View.VISIBLE : View.GONE);
    }

    public void showPlayerContainer() { binding.getRoot().setVisibility(View.VISIBLE); }
    public boolean isPlaybackStarted() { return playbackStarted; }

    public void showErrorDialog(int statusCode, @NonNull PlayerDialogs.PlayerDialogActions listener) {
        // Closes any previous dialog and the controls before showing the new dialog.
        dismissDialog();
        idleTimer.dismissControls();
        activeDialog = PlayerDialogs.createPlaybackErrorDialog(activity, statusCode, listener);
    }

    public boolean isFullscreenMode() { return fullscreen; }

    public void resetIdleTimer() {
        // Delegates to the idle timer, which shows the controls only if something is pending.
        idleTimer.showIfPending();
    }

    @NonNull
    public SettingsPanel getPlaybackController() { return playbackController; }

    @Override
    public void onEnded() {
        // Reports completion to analytics and, if present, lets the host move on.
        idleTimer.dismissControls();
        if (analytics != null) analytics.complete();
        MediaTrack track = currentMedia;
        if (track != null && !track.fromLocal && currentItem != null && player.hasPlayer()) {
            // Reports the larger value: with position 5,998,000 and duration 6,000,000 it stores
            // 6,000,000, so the item reads as fully played.
            reportProgress(track, Math.max(player.getPosition(), player.getDuration()));
        }
        if (hasNext) host.onPlaybackPaused();
    }

    @Override
    public void onReady(boolean playing) {
        idleTimer.dismissControls();
        if (playing) {
            wasPaused = true;
            retryPolicy.reset();
        }
        // On TV, the controller is shown and focused when playback starts with the controls marked
        // visible, until one focus request succeeds.
        if (tvMode && playing && controlsVisible) {
            binding.playerView.showController();
            if (!focusRequested) requestFocusIfVisible();
        }
        if (analytics != null) analytics.setPlaying(playing);
    }

    @Override
    public void onBuffering() {
        // Passes wasPaused so the idle timer can use a longer timeout once playback has already
        // played.
        idleTimer.setExtendedTimeout(wasPaused);
        if (analytics != null) analytics.startBuffering();
    }

    @Override
    public void onError(@NonNull PlaybackException error) {
        MediaTrack track = currentMedia;
        // Subtitle and audio failures are not fatal: they return without pausing, without flagging
        // an error and without notifying analytics.
        switch (player.classifyError(error)) {
            case SUBTITLE:
                // Failing subtitle url — drop it, show the info toast
                new ToastHelper(activity)
                        .showError(activity.getString(R.string.error_subtitles));
                player.clearExternalSubtitle();
                return;
            case AUDIO:
                // Failing audio url — reset track + source, show the info toast
                new ToastHelper(activity)
                        .showError(activity.getString(R.string.error_audio));
                player.updateUri(null);
                host.resetAudioTrack();
                return;
            default:
                break;
        }
        if (analytics != null) analytics.fail(error.getErrorCodeName());
        player.pause();
        playbackError = true;
        showPlayerContainer();
        // A failure of the error clip itself stops here; otherwise handlePlaybackError would load
        // the same local clip again, over and over.
        if (track != null && track.fromLocal && track.id.endsWith("uploads/error.mp4")) {
            idleTimer.dismissControls();
            new ToastHelper(activity)
                    .showError(activity.getString(R.string.error_trailer_failed));
            return;
        }

        // The HTTP status, whether the track had played, the network state and the track's
        // selected flag together choose the recovery path.
        int status = PlayerErrors.getHttpStatusCode(error);
        boolean playing = track != null && track.selected;
        PlayerErrors.PlaybackSource source = PlayerErrors.resolveSource(status, wasPaused,
                NetworkUtil.isNetworkConnected(activity), playing);

        switch (source) {
            // FILE shows a retry dialog whose action stops playback through the host.
            case FILE:
                idleTimer.dismissControls();
                dismissDialog();
                activeDialog = PlayerDialogs.createRetryDialog(activity, host::onStopRequested);
                break;
            // OFFLINE waits for connectivity; the controller calls back through
            // PlaybackErrorListener.
            case OFFLINE:
                idleTimer.showLoading();
                retryHandler.start();
                break;
            case RETRY:
                // When the retry budget is spent, status 0 is passed to host.shouldRetry.
                if (!retryPlayback()) handlePlaybackError(track, 0);
                break;
            default:
                // Any other source goes to the host, or to the fallback clip, with the real
                // status.
                handlePlaybackError(track, status);
                break;
        }
    }

    @Override
    public void onTracksChanged() {
        // Refreshes the panel only while it is open.
        if (playbackController.isShowing()) playbackController.refreshItems();
    }

    @NonNull
    public PlaybackController getPlayerEngine() { return player; }

    public void recoverPlayback() { playbackController.release(); }

    /** Routes a D-pad/hardware key event. */
    public boolean handleKeyEvent(KeyAction action) {
        // Returns true when the key was consumed; it works only on TV, after playback has started
        // and while a track is loaded.
        if (!tvMode || !playbackStarted || currentMedia == null) return false;

        PlayerKeyRouter.InputMode mode = PlayerKeyRouter.resolveInputMode(
                isFocusInPlayer(), playbackController.isShowing() || controlsSuppressed, adController.isAdVisible());
        if (!PlayerKeyRouter.isKeyHandled(mode, action)) return false;

        boolean playerMode = mode == PlayerKeyRouter.InputMode.PLAYER;
        // OK is left to the view while the controls overlay is visible.
        if (playerMode && action == KeyAction.OK && idleTimer.isControlsVisible()) return false;

        // Read before showController so that the action mapping and the focus decision see the
        // state from before the key.
        boolean shown = binding.playerView.isControllerFullyVisible();
        PlayerKeyRouter.PlayerAction resolved = PlayerKeyRouter.toPlayerAction(action, isControlFocused(), shown);

        if (playerMode) {
            binding.playerView.showController();
            if (!shown) requestControlFocus();
        }

        switch (resolved) {
            case SEEK_BACK:
                seekBy(-player.getSeekIncrementMs(), playerMode); return true;
            case SEEK_FORWARD:
                seekBy(player.getSeekIncrementMs(), playerMode); return true;
            case TOGGLE:
                setPlaying(!player.isPlaying()); return true;
            case PLAY:
                setPlaying(true); return true;
            case PAUSE:
                setPlaying(false); return true;
            case STOP:
                // Progress is saved before pausing and leaving, while the player still holds the
                // position.
                saveProgress(); player.pause(); host.onStopRequested(); return true;
            case NEXT:
                // Consumed even when there is no next item.
                if (hasNext) { playbackController.hidePanel(); host.playNext(); }
                return true;
            case PREV:
                player.seekTo(0); return true;
            // Nothing more to do: showController already ran above for player mode.
            case SHOW_CONTROLS:
                return true;
            default:
                return false;
        }
    }

    public void startCasting(boolean preview) {
        LinkSelectionListener selection = host.getCurrentSelection();
        // Does nothing when the host has no current selection.
        if (selection != null) playbackController.showQualityPicker(selection, preview);
    }

    public void pausePlayback() { player.pause(); }

    private void requestControlFocus() {
        View c = getControlsView();
        // focusRequested is set only when focus really moved, so onReady keeps trying until it
        // does.
        if (c != null && c.requestFocus()) focusRequested = true;
    }

    private void requestFocusIfVisible() {
        // Skipped while the controls are hidden, the settings panel is open, the controls are
        // suppressed or the idle timer's controls are showing.
        if (!controlsVisible || playbackController.isShowing() || controlsSuppressed || idleTimer.isControlsVisible()) return;
        requestControlFocus();
    }

    private boolean isActivityResumed() {
        return activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * Starts playback at the given position; play() waits until the activity
     * is resumed.
     */
    private void startPlayback(long seek) {
        MediaTrack track = currentMedia;
        if (track == null) return;

        playbackStarted = true;
        // Only positive positions seek; 0 plays from wherever the load left the player.
        if (seek > 0) player.seekTo(seek);

        // When an ad can show, the controls are closed and the ad runs; the player view is not
        // attached and play() is not called here.
        if (adController.canShowAd(track)) {
            idleTimer.dismissControls();
            adController.show();
        } else {
            views.bottomBar.setVisibility(View.VISIBLE);
            player.attachPlayerView();
            // play() is deferred through pendingAction until lifecycleObserver.onResume() runs.
            if (isActivityResumed()) player.play();
            else pendingAction = player::play;
            // The controller is shown unless the lock or suppression is active.
            if (!lockController.isVisible() && !controlsSuppressed) binding.playerView.showController();
        }

        if (!track.fromLocal) {
            if (currentItem != null) {
                // startFromBeginning is true when no saved progress was found; setWatchCount then
                // runs once and the flag is cleared, while setWatchCountAdmin runs on every start.
                if (startFromBeginning) {
                    historyRepository.setWatchCount(currentItem.id);
                    startFromBeginning = false;
                }
                historyRepository.setWatchCountAdmin(currentItem.id);
                // The first remote save happens 10 s after start; progressSaver repeats from then
                // on.
                handler.postDelayed(progressSaver, PROGRESS_SAVE_INTERVAL);
            }
        }

        SubtitleModel sub = player.areSubtitlesDisabled()
                ? null
                : SubtitleUtils.findByLanguageId(track.tracks, new SubtitlePrefs(settings).getSubtitleLanguageId());
        if (sub != null) player.setSubtitleUrl(sub.getUrl(), false);

        host.onPlaybackStarted();
        // watchTracker starts at once and polls until clearScheduledTasks removes it.
        handler.post(watchTracker);
    }

    private void startPlaybackAt(long positionMs) { startPlayback(positionMs); }

    private void clearScheduledTasks() {
        // Called on every new load, fallback clip, release and reconnect, so no task from an
        // earlier track survives.
        handler.removeCallbacks(progressSaver);
        handler.removeCallbacks(watchTracker);
        handler.removeCallbacks(focusRetryTask);
        pendingAction = null;
        // Also drops any deferred action, so a later lifecycleObserver.onResume() has nothing stale to
        // run.
        retryHandler.cancelPending();
    }
    private void restartPlayback() { startPlayback(0); }
    private void hideSeekOverlay() { binding.hintPanel.setVisibility(View.GONE); }

    private void updateControllerVisibility() {
        // Controls are usable only when neither the lock overlay nor suppression is active.
        boolean show = !lockController.isVisible() && !controlsSuppressed;
        binding.playerView.setUseController(show);
        if (show) binding.playerView.showController();
    }

    /** Saved progress arrived for the track; applies it if the track is still current. */
    private void onResolvedMedia(MediaTrack track, @Nullable EpisodeProgress progress) {
        // Drops results for a track that is no longer current, compared by identity, or when the
        // activity is finishing.
        if (currentMedia != track || activity.isFinishing()) return;
        startFromBeginning = progress == null;
        // The stored position is in seconds: 125 becomes 125000 ms. Finished items and positions
        // of 0 give null, so no resume is offered.
        Long saved = progress != null && !progress.finished && progress.position > 0
                ? progress.position * 1000L : null;
        applyResumeChoice(saved);
    }

    private void onMediaLoaded(MediaTrack track, @Nullable EpisodeProgress progress) {
        // The progress callback may arrive off the main thread, so the work is moved to it.
        UiThread.runOnMain(() -> onResolvedMedia(track, progress));
    }
    /**
     * Used after the external player chooser; it does not play if the activity is finishing.
     */
    private void resumeIfAlive() { if (!activity.isFinishing()) player.play(); }

    /**
     * Callbacks from the connectivity controller started in onError's OFFLINE case.
     */
    private final class PlaybackErrorListener implements ConnectivityDialogController.ConnectivityCallback {
        @Override public boolean isConnected() {
            // Returns false when no error is pending; otherwise it restores at the current
            // position and plays only if the activity is resumed.
            if (!playbackError || currentMedia == null) return false;
            playbackError = false;
            player.restorePlayer(player.getPosition(), isActivityResumed());
            return true;
        }
        /**
         * Clears all scheduled work and asks the host to stop.
         */
        @Override public void onReconnected() { clearScheduledTasks(); host.onStopRequested(); }
        @Override public void onOffline() { player.pause(); }
    }

    /**
     * Pauses and resumes the ad overlay, resyncs the volume slider, and runs any deferred
     * pendingAction on resume.
     */
    private final DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        @Override public void onPause(@NonNull androidx.lifecycle.LifecycleOwner source) { adController.pause(); }

        @Override public void onResume(@NonNull androidx.lifecycle.LifecycleOwner source) {
            adController.resume();
            controlsManager.syncVolumeSlider();
            if (pendingAction != null) {
                // pendingAction is cleared before the action runs, so the action can park itself
                // again without being wiped.
                Runnable action = pendingAction;
                pendingAction = null;
                action.run();
            }
        }
    };
}
