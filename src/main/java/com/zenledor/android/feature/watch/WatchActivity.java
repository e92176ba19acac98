/*
 * Plays one title, driven by the WatchRequest in the intent: onCreate builds the PlayerPresenter
 * and the next-episode overlay, then either loads a trailer, plays a download through
 * showPlayback, or lets a WatchPresenter load links and call showPlayback back. showPlayback swaps
 * in the chosen item and option, keys locally picked subtitle and audio files by episode or title,
 * reports the content to analytics and loads a MediaTrack. A main-thread Handler runs a one-second
 * countdown loop that starts when playback pauses and plays the current item on expiry, plus a
 * 15-second analytics heartbeat. Playback failures can mark a link broken and open a retry, report
 * or close dialog.
 */
package com.zenledor.android.feature.watch;

import app.ui.binding.WatchScreenBinding;
import app.ui.binding.ProgressItemBinding;

import entitlements.DeviceType;
import entitlements.Entitlements;

import container.AppContainer;

import app.details2.ItemDetails;
import app.details2.ReportDialog;

import analytics.events.ParseUtils;

import app.focus.FocusDrawables;
import app.focus.KeyMapper;

import app.tv.handoff.HandoffMediaKeys;
import app.tv.handoff.HandoffPurpose;
import app.tv.handoff.TvHandoffController;

import app.links.LinkItem;
import app.links.MediaItem;
import app.links.PlaybackOption;
import app.links.StreamSelector;
import app.links.SubtitleItem;

import app.player.MediaFileUtil;

import app.player.menu.LinkSelectionListener;
import app.player.menu.SettingsPanel;

import app.model.parcel.TitleInfo;

import app.player2.FilePicker;
import app.player2.FullscreenHelper;
import app.player2.MediaTrack;
import app.player2.PlaybackHelper;

import app.watch.StreamInfo;

import app.ui2.BaseActivity;
import app.ui2.TextDrawables;

import app.util.TextFormatter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;

import com.bumptech.glide.Glide;

import com.zenledor.android.R;
import com.zenledor.android.core.analytics.PlaybackTracker;
import com.zenledor.android.core.analytics.PlaybackTrackerFactory;
import com.zenledor.android.data.local.LinkCache;
import com.zenledor.android.data.local.LocalMediaStore;
import com.zenledor.android.data.local.LocalMediaStore.MediaKind;
import com.zenledor.android.data.local.LocalMediaStore.RecentMedia;
import com.zenledor.android.data.local.WatchHistory;
import com.zenledor.android.feature.links.LinkSelection;
import com.zenledor.android.feature.links.LinksActivity;
import com.zenledor.android.feature.links.LinksApiImpl;
import com.zenledor.android.feature.player.PlayerDialogs;
import com.zenledor.android.feature.player.PlayerPresenter;
import com.zenledor.android.feature.speedtest.CachedSpeedLookup;
import com.zenledor.android.feature.speedtest.PreferredServerProvider;
import com.zenledor.android.feature.speedtest.SpeedResultStore;
import com.zenledor.android.feature.speedtest.StoreSpeedLookup;
import com.zenledor.android.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WatchActivity extends BaseActivity
        implements PlayerPresenter.PlayerHost, WatchPresenter.WatchView,
        SettingsPanel.TrackSource, LinkSelectionListener {

    /**
     * Countdown length in seconds and the progress bar maximum, so the bar shows COUNTDOWN - tick:
     * 0 when the countdown starts at 10, up to 9 on the last tick shown.
     */
    static final int COUNTDOWN = 10;
    /**
     * Period of heartbeatRunnable; it is scheduled only after the trailer branch in onCreate, so
     * trailers have no heartbeat.
     */
    private static final long HEARTBEAT_MS = 15_000L;

    /**
     * Replaced in showPlayback with the chosen item and option, keeping detail and mode.
     */
    private WatchRequest args;
    private boolean isTv;
    private int uiMode;
    private PlayerPresenter player;
    private ProgressItemBinding overlay;
    private WatchPresenter watchPresenter;
    private Countdown countdown;
    private LocalMediaStore mediaStore;
    private FilePicker mediaPicker;
    private SpeedResultStore speedResults;
    /**
     * Stays NO_LOOKUP for trailers and downloads; onCreate replaces it with a cached speed lookup
     * only on the link path.
     */
    private StreamSelector.RankLookup playbackMode = StreamSelector.NO_LOOKUP;
    private PlaybackTracker analytics;
    /**
     * Key code of the last key-down the player consumed on TV; 0 means no key-up is waiting to be
     * swallowed.
     */
    private int lastKeyCode = 0;

    /**
     * Subtitles of the current option as models for MediaTrack, built in showPlayback from
     * subtitleDtos; both lists stay empty until then.
     */
    private List subtitleTracks = Collections.emptyList();
    private List subtitleDtos = Collections.emptyList();
    /**
     * Built by showEpisodeInfo and shown as the overlay subtitle when the overlay opens.
     */
    private String durationText = "";
    private String artworkUrl;
    private String mediaKey = "";
    /**
     * True when showEpisodeInfo got a duration of 0 or less; picks the countdown string used on
     * each tick.
     */
    private boolean durationUnknown;
    /**
     * Caches sizes per uri, including the 0 stored on failure, so each uri is queried at most once
     * per activity instance.
     */
    private final Map sizeCache = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Flushes analytics and reposts itself, so it keeps firing until onDestroy removes it.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (analytics != null) {
                analytics.onProcessKilled();
            }
            mainHandler.postDelayed(this, HEARTBEAT_MS);
        }
    };
    /**
     * One countdown step per second. If playback is running again, the countdown is stopped, which
     * hides the overlay, instead of ticking; the loop reposts only while the countdown is still
     * running after the tick, so expiry ends it.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (player.getPlayerEngine().isPlaying()) {
                countdown.stop();
                return;
            }
            countdown.tick();
            if (countdown.isRunning()) {
                mainHandler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Looks up the uri chosen for this kind under mediaKey and returns the matching recent entry,
     * or null when nothing is chosen or the chosen uri is no longer among the recents, for example
     * after pruning.
     */
    private RecentMedia findLocalEntry(MediaKind kind) {
        String chosen = mediaStore.getChosen(mediaKey, kind);
        if (chosen == null) {
            return null;
        }
        List<RecentMedia> recents = mediaStore.getRecents(mediaKey);
        for (RecentMedia item : recents) {
            if (item.uri.equals(chosen) && item.type == kind) {
                return item;
            }
        }
        return null;
    }

    /**
     * Reverses showOverlayControls and drops any pending tick; it runs from the countdown's onStop
     * and onExpired.
     */
    private void hideControls() {
        mainHandler.removeCallbacks(countdownRunnable);
        overlay.getRoot().setVisibility(View.GONE);
        player.setLocked(false);
    }

    /**
     * The extra key must match the one onCreate reads.
     */
    public static Intent createIntent(Context context, WatchRequest request) {
        return new Intent(context, WatchActivity.class)
                .putExtra("watch_args", request);
    }

    private boolean canReadUri(String uri) {
        return FilePicker.canOpen(getContentResolver(), uri);
    }

    /**
     * Used as the presenter's filter: a uri passes when the speed store holds a link code for it.
     */
    private boolean hasCachedResult(String uri) {
        return speedResults.getLinkCode(uri) != null;
    }

    private boolean canReadUriForMedia(String uri) {
        return FilePicker.canOpen(getContentResolver(), uri);
    }

    /**
     * Used by createLinkRouter to check whether a server result is stored for a media id.
     */
    private boolean hasCachedResultById(long mediaId) {
        return speedResults.getServerResult(mediaId) != null;
    }

    /**
     * Passed to ReportDialog as its callback.
     */
    private void showNoNetworkMessage() {
        new ToastHelper(this).showSuccess(getString(R.string.feature_report_no_network_msg));
    }

    /**
     * Stopping first hides the overlay and cancels the pending tick before the current item is
     * played right away.
     */
    private void onSkipClicked(View view) {
        countdown.stop();
        if (watchPresenter != null) {
            watchPresenter.playCurrent();
        }
    }

    private void onCancelClicked(View view) {
        countdown.stop();
    }

    /**
     * FilePicker callback. Does nothing until showPlayback has set mediaKey; otherwise records the
     * file as recent and chosen, then applies it at once: a subtitle is added only when a mime
     * type can be derived from its name, and any other kind is passed to updateUri.
     */
    private void recordLocalMedia(Uri uri, String name, MediaKind kind) {
        if (mediaKey.isEmpty()) {
            return;
        }
        mediaStore.addRecent(mediaKey, new RecentMedia(uri.toString(), name, kind));
        mediaStore.setChosen(mediaKey, kind, uri.toString());
        if (kind == MediaKind.SUBTITLE) {
            String mime = MediaFileUtil.subtitleMimeType(name);
            if (mime != null) {
                player.getPlayerEngine().addExternalSubtitle(uri, mime, false);
            }
        } else {
            player.getPlayerEngine().updateUri(uri);
        }
        player.getPlaybackController().refreshItems();
    }

    /**
     * Without the REPORTS entitlement, hands off to the TV flow keyed by normalized type and id.
     * Otherwise a logged-in user gets a ReportDialog, told whether the type is tvseries.
     */
    private void reportIssue() {
        if (!AppContainer.getInstance().getEntitlements()
                .isEnabled(Entitlements.Feature.REPORTS)) {
            TvHandoffController.show(this, HandoffPurpose.REPORT,
                    HandoffMediaKeys.buildMediaKey(
                            ItemDetails.normalizeType(args.detail.type),
                            args.detail.id));
            return;
        }
        if (!AppContainer.getInstance().getAuthStore().isLoggedIn()) {
            new ToastHelper(this).showError(getString(R.string.feature_report_login_required));
            return;
        }
        TitleInfo detail = args.detail;
        String mediaType = ItemDetails.normalizeType(detail.type);
        new ReportDialog(this, mediaType, detail.id, () -> {
            showNoNetworkMessage();
        }).show(detail.title != null ? detail.title : "",
                "tvseries".equals(mediaType));
    }

    /**
     * Builds the countdown whose listener drives the overlay: every tick shows it and updates text
     * and progress, stop hides it, and expiry hides it and plays the current item. On TV the
     * margins are 48 by 27 dp turned into pixels, for example 72 and 41 at density 1.5.
     */
    private void setupOverlay(ProgressItemBinding binding) {
        this.overlay = binding;
        this.countdown = new Countdown(COUNTDOWN, new Countdown.TickListener() {
            @Override
            public void onStop() {
                hideControls();
            }

            @Override
            public void onTick(int tick) {
                showOverlayControls();
                String formatted = TextFormatter.format(tick);
                overlay.countdownText.setText(getString(
                        durationUnknown ? R.string.countdown_text_duration : R.string.countdown_text,
                        formatted));
                overlay.progressBar.setProgress(COUNTDOWN - tick);
            }

            @Override
            public void onExpired() {
                hideControls();
                if (watchPresenter != null) {
                    watchPresenter.playCurrent();
                }
            }
        });
        overlay.progressBar.setMax(COUNTDOWN);
        TextDrawables.setStartDrawable(overlay.nextEpisodeLabel, R.drawable.ic_episode_menu, 14.0f, R.color.color_on_primary);
        overlay.badgeFrame.setOnClickListener(v -> onSkipClicked(v));
        overlay.cancelButton.setOnClickListener(v -> onCancelClicked(v));
        if (isTv) {
            FocusDrawables.applyFocusBackground(overlay.badgeFrame, 999.0f);
            FocusDrawables.applyFocusBackground(overlay.cancelButton, 999.0f);
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) overlay.getRoot().getLayoutParams();
            float density = getResources().getDisplayMetrics().density;
            lp.leftMargin = Math.round(48.0f * density);
            lp.bottomMargin = Math.round(27.0f * density);
            overlay.getRoot().setLayoutParams(lp);
        }
    }

    /**
     * Every tick calls this, and the early return keeps the text, artwork load, lock and focus to
     * once per showing. Artwork from showEpisodeInfo wins; the poster is the fallback.
     */
    private void showOverlayControls() {
        if (overlay.getRoot().getVisibility() == View.VISIBLE) {
            return;
        }
        overlay.subtitleText.setText(durationText);
        String logo = (artworkUrl != null && !artworkUrl.isEmpty())
                ? artworkUrl : args.detail.posterUrl;
        if (logo != null && !logo.isEmpty()) {
            Glide.with(overlay.iconView).load(logo).centerCrop().into(overlay.iconView);
        }
        player.setLocked(true);
        overlay.getRoot().setVisibility(View.VISIBLE);
        if (isTv) {
            overlay.badgeFrame.requestFocus();
        }
    }

    /**
     * Without a presenter, as for trailers and downloads, reports unavailable at once.
     */
    @Override
    public void requestLinkChoice(LinkSelectionListener.Callback callback) {
        if (watchPresenter == null) {
            callback.onUnavailable();
        } else {
            watchPresenter.requestSections(new WatchPresenter.SectionListener() {
                @Override
                public void onSections(WatchSections sections) {
                    callback.onSections(sections);
                }

                @Override
                public void onUnavailable() {
                    callback.onUnavailable();
                }
            });
        }
    }

    @Override
    public void pickTrack(MediaKind kind) {
        if (kind == MediaKind.SUBTITLE) {
            mediaPicker.pickSubtitle();
        } else {
            mediaPicker.pickAudio();
        }
    }

    @Override
    public void playNext() {
        countdown.stop();
        if (watchPresenter != null) {
            watchPresenter.playCurrent();
        }
    }

    /**
     * Outside LINKS mode with a current item, showError opens the links screen for that item and
     * finishes; in every other case the activity just finishes.
     */
    @Override
    public void onBackToLinks() {
        if (args.mode != WatchRequest.WatchMode.LINKS && watchPresenter != null && watchPresenter.getCurrentItem() != null) {
            showError(watchPresenter.getCurrentItem());
        } else {
            finish();
        }
    }

    @Override
    public List getSubtitleTracks() {
        return subtitleDtos;
    }

    @Override
    public boolean shouldRetry(int errorCode) {
        return watchPresenter != null && watchPresenter.handlePlaybackError(errorCode);
    }

    /**
     * Drops recents whose uris can no longer be opened, then reapplies the chosen local subtitle,
     * when its mime type is known, and the chosen audio file. Skipped for trailers and before
     * showPlayback has set a key.
     */
    @Override
    public void onPlaybackStarted() {
        if (args.isTrailer() || mediaKey.isEmpty()) {
            return;
        }
        mediaStore.pruneRecents(mediaKey, uri -> canReadUriForMedia(uri));
        RecentMedia subtitle = findLocalEntry(MediaKind.SUBTITLE);
        String mime = subtitle == null ? null : MediaFileUtil.subtitleMimeType(subtitle.name);
        if (mime != null) {
            player.getPlayerEngine().addExternalSubtitle(Uri.parse(subtitle.uri), mime, false);
        }
        RecentMedia audio = findLocalEntry(MediaKind.AUDIO);
        if (audio != null) {
            player.getPlayerEngine().updateUri(Uri.parse(audio.uri));
        }
    }

    /**
     * Progress is saved before the presenter switches to the selected link.
     */
    @Override
    public void onPlaybackStatus(LinkItem item) {
        if (watchPresenter != null) {
            player.saveProgress();
            watchPresenter.selectLink(item);
        }
    }

    /**
     * A null uri clears the choice, as resetAudioTrack does.
     */
    @Override
    public void setSelectedTrack(MediaKind kind, String uri) {
        if (!mediaKey.isEmpty()) {
            mediaStore.setChosen(mediaKey, kind, uri);
        }
    }

    @Override
    public void resetAudioTrack() {
        setSelectedTrack(MediaKind.AUDIO, null);
    }

    /**
     * Ignored while finishing.
     */
    @Override
    public void onPlaybackFailed(int errorCode, boolean fatal) {
        if (isFinishing()) {
            return;
        }
        PlaybackOption option = args.playback;
        // Only fatal errors mark the link broken, under its link title. An error code of 0 or less is
        // stored as an empty string.
        if (fatal && speedResults != null && option != null && !option.linkTitle.isEmpty()) {
            speedResults.markLinkBroken(option.linkTitle,
                    errorCode > 0 ? String.valueOf(errorCode) : "");
        }
        // Primary goes back to links when there is no current selection (trailer, download or no
        // presenter), and otherwise calls startCasting(false); secondary reports the issue and
        // close finishes.
        player.showErrorDialog(errorCode, new PlayerDialogs.PlayerDialogActions() {
            @Override
            public void onPrimary() {
                if (getCurrentSelection() == null) {
                    onBackToLinks();
                } else {
                    player.startCasting(false);
                }
            }

            @Override
            public void onSecondary() {
                reportIssue();
            }

            @Override
            public void onClose() {
                finish();
            }
        });
    }

    /**
     * Only on TV with a speed store: merges primary then secondary items and asks LinkSelection
     * for a candidate using the preferred server, preferred.now() and whether a server result is
     * stored per id; null otherwise.
     */
    @Override
    public LinkSelection.Candidate createLinkRouter(WatchSections sections) {
        if (!isTv || speedResults == null) {
            return null;
        }
        List merged = new ArrayList<>(sections.primaryItems);
        merged.addAll(sections.secondaryItems);
        PreferredServerProvider preferred = AppContainer.getInstance().getPreferredServerProvider();
        return LinkSelection.findCandidate(merged,
                preferred.get(), preferred.now(),
                id -> hasCachedResultById(id));
    }

    @Override
    public void showPlayback(MediaItem item, PlaybackOption option, boolean resume) {
        // Rebuilds args from the new item and option and puts them into the intent, so getIntent
        // matches the option now playing.
        args = new WatchRequest(item, option, args.detail, args.mode);
        setIntent(createIntent(this, args));
        // Stops any running countdown and re-arms it, so the next pause can start one again for
        // this option.
        countdown.reset();
        subtitleDtos = option.subtitles;
        subtitleTracks = SubtitleItem.toModels(subtitleDtos);
        // Local tracks are keyed by episode when the option has an episode id, and by title
        // otherwise. Until this runs, mediaKey is empty and local tracks are neither stored nor
        // offered.
        mediaKey = option.hasEpisodeId()
                ? LocalMediaStore.episodeKey(option.episodeId)
                : LocalMediaStore.movieKey(args.detail.id);
        // Episodes show a season and episode headline with the option label under it; movies show
        // the label alone.
        String headline;
        String secondary;
        if (option.hasEpisodeId()) {
            headline = getString(R.string.watch_activity_current_text,
                    TextFormatter.format(item.seasonNumber),
                    TextFormatter.format(option.episodeNumber));
            secondary = option.label;
        } else {
            headline = option.label;
            secondary = "";
        }
        player.setMetadataText(null, headline, secondary);
        // The file name is the episode or link id text for episodes and the title id for movies.
        String file = option.hasEpisodeId() ? option.getEpisodeOrLinkIdText() : args.detail.id;
        StreamInfo info = StreamInfo.create(item.type, args.detail.id, option.episodeId,
                item.seasonNumber, option.episodeNumber, option.linkId);
        if (analytics != null) {
            analytics.setContent(new PlaybackTracker.PlaybackState(
                    ParseUtils.contentTypeOf(args.detail.type),
                    ParseUtils.parseLong(args.detail.id),
                    option.episodeId, option.linkId, option.serverId,
                    option.resolution, PlaybackTracker.toTrackLabel(option.linkKind), args.isDownload()));
        }
        MediaTrack track = MediaTrack.create(option.fileUrl, "mp4", file, subtitleTracks, info);
        if (args.isDownload()) {
            track = track.markSelected();
        }
        // Keeps the current position only when playback has already started; otherwise the track
        // loads with no position set here.
        if (resume && player.isPlaybackStarted()) {
            track = track.withPosition(player.getPlaybackPosition());
        }
        player.loadMedia(track);
    }

    @Override
    public void showTitle(String title) {
        new ToastHelper(this).showSuccess(getString(R.string.watch_activity_show_title, title));
    }

    /**
     * Null for trailers, downloads or without a presenter; callers treat null as no link
     * selection, hiding the settings button and routing errors back to links.
     */
    @Override
    public LinkSelectionListener getCurrentSelection() {
        return (args.isTrailer() || args.isDownload() || watchPresenter == null) ? null : this;
    }

    /**
     * Prunes recents that can no longer be opened, then returns those of the requested kind in
     * stored order; with an empty mediaKey the store is queried with that empty key.
     */
    @Override
    public List getTracks(MediaKind kind) {
        mediaStore.pruneRecents(mediaKey, uri -> canReadUri(uri));
        List result = new ArrayList();
        List<RecentMedia> recents = mediaStore.getRecents(mediaKey);
        for (RecentMedia item : recents) {
            if (item.type == kind) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Off until showPlayback has set mediaKey.
     */
    @Override
    public boolean isTrackMenuEnabled() {
        return !mediaKey.isEmpty() && FilePicker.isEnabled();
    }

    @Override
    public StreamSelector.RankLookup getPlaybackMode() {
        return playbackMode;
    }

    /**
     * When link selection is available, fetches sections and resets the player's idle timer only
     * if there are secondary sections and the activity is not finishing.
     */
    @Override
    public void onExit() {
        if (getCurrentSelection() != null && watchPresenter != null) {
            watchPresenter.requestSections(new WatchPresenter.SectionListener() {
                @Override
                public void onSections(WatchSections sections) {
                    if (sections.hasSecondary() && !isFinishing()) {
                        player.resetIdleTimer();
                    }
                }

                @Override
                public void onUnavailable() {
                }
            });
        }
    }

    /**
     * start() does nothing once the countdown has run for this option, so the isRunning check
     * after it keeps a later pause from posting ticks until showPlayback resets it. Removing
     * callbacks first keeps a single tick loop.
     */
    @Override
    public void onPlaybackPaused() {
        if (watchPresenter == null || isFinishing()) {
            return;
        }
        if (!countdown.isRunning()) {
            countdown.start();
            if (countdown.isRunning()) {
                mainHandler.removeCallbacks(countdownRunnable);
                mainHandler.postDelayed(countdownRunnable, 1000L);
            }
        }
    }

    @Override
    public void onStopRequested() {
        finish();
    }

    @Override
    public void onCloseRequested() {
        if (watchPresenter != null) {
            watchPresenter.prefetchCurrent();
        }
    }

    @Override
    public void onFullscreenChanged(boolean fullscreen) {
    }

    @Override
    public void onControlsVisibilityChanged(boolean visible) {
        PlaybackHelper.configure(this, visible);
    }

    @Override
    public SettingsPanel.TrackSource getTrackSelector() {
        return args.isTrailer() ? SettingsPanel.EMPTY_SOURCE : this;
    }

    @Override
    public String resolveSource(LinkItem item) {
        return PlaybackOption.formatLabel(this, item);
    }

    @Override
    public void showError(MediaItem item) {
        startActivity(LinksActivity.createLaunchIntent(this, item, args.detail));
        finish();
    }

    /**
     * With no next episode only the next control is hidden. Otherwise a duration above 0 gives
     * duration-based title and overlay text, and 0 or less gives episode-number text, which also
     * makes each tick use countdown_text_duration.
     */
    @Override
    public void showEpisodeInfo(boolean hasNext, int episodeNumber, int duration, String artwork) {
        player.setNextVisible(hasNext);
        if (!hasNext) {
            return;
        }
        artworkUrl = artwork;
        durationUnknown = duration <= 0;
        if (!durationUnknown) {
            player.setTitle(getString(R.string.watch_activity_episode_count, TextFormatter.format((long) duration)));
            durationText = getString(R.string.countdown_text_calculate,
                    TextFormatter.format((long) episodeNumber),
                    TextFormatter.format((long) duration));
        } else {
            player.setTitle(getString(R.string.watch_activity_episode_number, TextFormatter.format((long) episodeNumber)));
            durationText = getString(R.string.countdown_text_episode,
                    TextFormatter.format((long) episodeNumber));
        }
    }

    /**
     * Queries OpenableColumns.SIZE; no row, a null column or a RuntimeException from the resolver
     * all give 0, which is cached like any other size.
     */
    @Override
    public long getFileSize(String uri) {
        Long cached = (Long) sizeCache.get(uri);
        if (cached != null) {
            return cached.longValue();
        }
        long size = 0L;
        try {
            Cursor cursor = getContentResolver().query(Uri.parse(uri),
                    new String[]{OpenableColumns.SIZE}, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    size = cursor.getLong(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (RuntimeException e) {
        }
        sizeCache.put(uri, size);
        return size;
    }

    /**
     * On TV the player sees each key first through KeyMapper; a consumed key-down records its code
     * for the check below. Other devices and unhandled keys fall through to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isTv && player != null) {
            // Swallow the key-up that belongs to a key-down the player already handled.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == lastKeyCode) {
                lastKeyCode = 0;
                return true;
            } else if (player.handleKeyEvent(KeyMapper.mapKeyEvent(event))) {
                lastKeyCode = event.getKeyCode();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int mode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Only a change in the night-mode bits makes the player recover playback.
        if (mode != uiMode && player != null) {
            uiMode = mode;
            player.recoverPlayback();
        }
    }

    /**
     * Finishes at once when there is no request or a non-trailer request lacks item or playback.
     * Trailers load args.label as a local mp4 and stop; downloads set up analytics and call
     * showPlayback directly; all other requests build the speed lookup and WatchPresenter, whose
     * open call later leads to showPlayback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WatchRequest request = getIntent().getParcelableExtra("watch_args");
        args = request;
        if (request == null || (!request.isTrailer() && (args.item == null || args.playback == null))) {
            finish();
            return;
        }
        // Masking with Configuration.UI_MODE_NIGHT_MASK keeps only the night-mode bits, so
        // onConfigurationChanged reacts to day/night switches and nothing else.
        uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        isTv = AppContainer.getInstance().getDeviceType() == DeviceType.TV;
        WatchScreenBinding binding = WatchLayouts.inflateLayout(getLayoutInflater(), isTv);
        setContentView(binding.getRoot());
        player = new PlayerPresenter(this, binding.includedPanel, this);
        setupOverlay(binding.includedPanel.overlay);
        mediaStore = new LocalMediaStore(AppContainer.getInstance().getPreferenceStore());
        mediaPicker = new FilePicker(this, (uri, name, kind) -> recordLocalMedia(uri, name, kind));
        player.setFullscreen(true);
        player.showPlayerContainer();
        // Back first unlocks a locked player. When unlockIfLocked returns false and no casting is
        // active, it stops a running countdown, or else finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!player.unlockIfLocked() && !player.isCastingActive()) {
                    if (countdown.isRunning()) {
                        countdown.stop();
                    } else {
                        finish();
                    }
                }
            }
        });
        TitleInfo detail = args.detail;
        player.setMetadataText(detail.title, null, null);
        // watchPresenter is still null here, so getCurrentSelection returns null and the button
        // starts hidden; the link path shows it before opening the presenter.
        player.getViews().settingsButton.setVisibility(
                getCurrentSelection() == null ? View.GONE : View.VISIBLE);
        if (args.isTrailer()) {
            player.setMetadataText(null, getString(R.string.watch_activity_trailer_title), "");
            player.loadMedia(MediaTrack.createLocal(args.label, "mp4"));
            return;
        }
        player.setCurrentItem(detail.toSummary());
        analytics = PlaybackTrackerFactory.create(this, player.createProgressProvider());
        player.setAnalytics(analytics);
        // Trailers return above, so the heartbeat runs only for downloads and link playback.
        mainHandler.postDelayed(heartbeatRunnable, HEARTBEAT_MS);
        player.setWatermark(detail.showWatermark, detail.watermarkLink);
        if (args.isDownload()) {
            showPlayback(args.item, args.playback, false);
            return;
        }
        player.setAdInfo(detail.extraInfo);
        AppContainer appComponent = AppContainer.getInstance();
        WatchHistory history = new WatchHistory(this);
        speedResults = appComponent.getSpeedResultStore();
        appComponent.getPreferredServerProvider().refresh(null);
        playbackMode = new CachedSpeedLookup(
                new StoreSpeedLookup(speedResults),
                appComponent.getPreferredServerProvider());
        watchPresenter = new WatchPresenter(
                new LinksApiImpl(appComponent.getLinksRepository()),
                new LinkCache(appComponent.getPreferenceStore()),
                history::markMovieWatched,
                playbackMode, this);
        watchPresenter.setFilter(uri -> {
            return hasCachedResult(uri);
        });
        player.getViews().settingsButton.setVisibility(View.VISIBLE);
        watchPresenter.open(args.item, args.playback, detail.seasons);
    }

    /**
     * Removing both Handler loops keeps their runnables from firing after destruction. Analytics
     * ends with exit only when finishing, not when the activity is destroyed for recreation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainHandler.removeCallbacks(countdownRunnable);
        mainHandler.removeCallbacks(heartbeatRunnable);
        if (analytics != null && isFinishing()) {
            analytics.endPlayback("exit");
        }
        if (watchPresenter != null) {
            watchPresenter.release();
        }
        if (player != null) {
            player.release();
        }
    }

    /**
     * The tick loop is removed but the countdown keeps running, so onResume can restart the loop
     * where it left off.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mainHandler.removeCallbacks(countdownRunnable);
        if (player != null) {
            player.saveProgress();
            if (player.getPlayerEngine().isPlaying()) {
                player.pausePlayback();
            }
        }
        if (analytics != null) {
            analytics.onProcessKilled();
        }
    }

    /**
     * Restarts the tick loop for a countdown that onPause left running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (countdown != null && countdown.isRunning()) {
            mainHandler.removeCallbacks(countdownRunnable);
            mainHandler.postDelayed(countdownRunnable, 1000L);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && player != null && player.isFullscreenMode()) {
            FullscreenHelper.enableImmersive(this);
        }
    }
}
