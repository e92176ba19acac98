/*
 * Wraps one ExoPlayer that createPlayer rebuilds from scratch on every loadUrl and restorePlayer,
 * and keeps the MediaItem, sidecar subtitle URL and merged audio URI in fields so each rebuild or
 * re-prepare can reconstruct the same source. Subtitle and audio changes edit those fields and
 * then call reprepare, which builds the source through buildMediaSource (the main stream,
 * optionally merged with a progressive audio source) and resumes at the current position. One
 * shared Player.Listener turns raw player events into change-only PlaybackListener callbacks,
 * selects the merged audio group once its tracks appear, and runs the transition callback on
 * seeks. classifyError walks an error's cause chain and compares what it finds with the stored
 * subtitle and audio URIs.
 */
package app.player;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import entitlements.DeviceType;

import androidx.media3.common.ParserException;

import androidx.media3.datasource.ContentDataSource;
import androidx.media3.datasource.HttpDataSource;

import okhttp3.Call;

import java.util.Collections;

/**
 * ExoPlayer wrapper owning one MediaItem, an optional merged external audio
 * track and an optional sidecar subtitle across the player lifecycle.
 */
public class PlaybackController {

    /**
     * Callbacks forwarded from the player; the three state callbacks come only from
     * updatePlaybackState, so each fires on a change rather than on every player event.
     */
    public interface PlaybackListener {
        void onBuffering();
        /** Known playing state, delivered once per change. */
        void onReady(boolean isPlaying);
        void onEnded();
        void onError(PlaybackException error);
        void onTracksChanged();
    }

    /**
     * Result of toPlayerState: which listener callback a state update should fire, with NONE
     * meaning that no callback fires.
     */
    enum PlayerState { NONE, BUFFERING, READY, ENDED }

    /**
     * Attributes given to every new player; createPlayer passes them with handleAudioFocus set to
     * true, so the player manages audio focus itself.
     */
    static final AudioAttributes DEFAULT_PARAMS =
            new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build();

    private final Context appContext;
    private final PlayerView playerView;
    /**
     * OkHttp call factory used as the network upstream of each data source factory that
     * createPlayer builds.
     */
    private final Call.Factory dataSourceFactory;
    private final long seekIncrementMs;

    private PlaybackListener listener;
    private ExoPlayer player;
    private MediaItem mediaItem;
    /**
     * Rebuilt by each createPlayer; buildMediaSource uses it for the merged audio source and skips
     * merging while it is null.
     */
    private DataSource.Factory httpFactory;
    /**
     * Built in createPlayer over httpFactory; reprepare returns early while it is null, because
     * buildMediaSource needs it.
     */
    private MediaSource.Factory mediaSourceFactory;
    private Runnable transitionCallback;

    private int resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT;
    private boolean subtitlesDisabled;
    private float playbackSpeed = 1f;

    /**
     * String form of the sidecar subtitle URI, kept so classifyError can compare it with the URL
     * of a failing request.
     */
    private String subtitleUrl;
    /**
     * External audio URI that buildMediaSource merges into the source; null means the main stream
     * plays alone.
     */
    private Uri mediaUri;

    /**
     * Playback state and playWhenReady seen by the previous updatePlaybackState call; comparing
     * against them is how repeated events are filtered out. createPlayer resets them to IDLE and
     * false.
     */
    private int lastPlaybackState = Player.STATE_IDLE;
    private boolean lastPlayWhenReady;
    /**
     * Set once handleTracks has applied its override for the current mediaUri, so later track
     * changes do not apply it again; updateUri and createPlayer clear it.
     */
    private boolean externalAudioSelected;

    /**
     * One listener instance is added to every player createPlayer builds, and release removes it
     * before releasing that player.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            updatePlaybackState();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            updatePlaybackState();
        }

        @Override
        public void onPositionDiscontinuity(
                Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // Read once so the null check and the call use the same callback.
            Runnable r = transitionCallback;
            // Only seek discontinuities run the callback; automatic transitions and other reasons
            // are ignored.
            if (reason == Player.DISCONTINUITY_REASON_SEEK && r != null) {
                r.run();
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            // Track handling runs before the listener is told, so a listener reading the track
            // selection already sees the audio override requested.
            handleTracks(tracks);
            if (listener != null) {
                listener.onTracksChanged();
            }
        }
    };

    public PlaybackController(
            Context context,
            PlayerView playerView,
            Call.Factory dataSourceFactory,
            long seekIncrementMs) {
        this.appContext = context.getApplicationContext();
        this.playerView = playerView;
        this.dataSourceFactory = dataSourceFactory;
        this.seekIncrementMs = seekIncrementMs;
    }

    /**
     * Sets a fresh media item from a plain url, marked as HLS when the media
     * type says so. Any subtitle and external audio is dropped.
     */
    public void loadUrl(String url, String mediaType, long positionMs) {
        // createPlayer releases any previous player first, so listener wiring and state from an
        // earlier item are dropped.
        ExoPlayer exo = createPlayer();
        MediaItem.Builder builder = new MediaItem.Builder().setUri(Uri.parse(url));
        if (isHlsType(mediaType)) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        this.mediaItem = builder.build();
        // Clearing both fields means the new item plays without a sidecar subtitle or merged
        // audio, and classifyError maps any failing URL to MEDIA.
        this.subtitleUrl = null;
        this.mediaUri = null;
        // setMediaItem lets the player's own DefaultMediaSourceFactory build the source, without
        // the merging in buildMediaSource; a negative position starts at 0.
        exo.setMediaItem(this.mediaItem, Math.max(0L, positionMs));
        // The item is prepared paused, and the view is not attached here, so callers attach it
        // with attachPlayerView.
        exo.setPlayWhenReady(false);
        exo.prepare();
    }

    /** Releases the underlying player. */
    public void release() {
        if (player != null) {
            player.removeListener(playerListener);
            player.release();
            player = null;
            playerView.setPlayer(null);
        }
        // Runs even when no player exists, so every call clears the keep-screen-on flag.
        playerView.setKeepScreenOn(false);
    }

    /** Releases the player and rebuilds it on the same media item at the saved position. */
    public void restorePlayer(long position, boolean playWhenReady) {
        MediaItem item = this.mediaItem;
        // Nothing can be restored before loadUrl has set an item.
        if (item == null) {
            return;
        }
        // The session fields are copied before createPlayer so the new player is built from the
        // same subtitle and audio state.
        String subUrl = subtitleUrl;
        Uri audioUri = mediaUri;
        ExoPlayer exo = createPlayer();
        this.mediaItem = item;
        this.subtitleUrl = subUrl;
        this.mediaUri = audioUri;
        // Unlike loadUrl this goes through buildMediaSource, so a merged audio URI set by
        // updateUri is rebuilt; the item still carries its subtitle configuration.
        exo.setMediaSource(buildMediaSource(item, audioUri), Math.max(0L, position));
        exo.prepare();
        exo.setPlayWhenReady(playWhenReady);
        // The new player has to be attached again because release detached the old one from the
        // view.
        attachPlayerView();
    }

    public void seekBy(long deltaMs) {
        if (player == null) {
            return;
        }
        // Example: position 55000, duration 60000 and delta +15000 give 70000, clamped to 60000;
        // position 5000 and delta -15000 give -10000, clamped to 0. With an unknown duration only
        // the lower bound applies.
        long duration = player.getDuration();
        long target = player.getCurrentPosition() + deltaMs;
        if (duration != C.TIME_UNSET) {
            target = Math.min(target, duration);
        }
        player.seekTo(Math.max(0L, target));
    }

    public long getSeekIncrementMs() {
        return seekIncrementMs;
    }

    public void seekTo(long positionMs) {
        if (player != null) {
            // Unlike seekBy, the position is passed on unclamped.
            player.seekTo(positionMs);
        }
    }

    /**
     * Replaces the merged audio URI and re-prepares via setMediaSource,
     * keeping playWhenReady and position across the swap.
     */
    public void updateUri(Uri uri) {
        if (player == null || mediaItem == null) {
            return;
        }
        // A null uri removes the merged audio track at the next build.
        this.mediaUri = uri;
        // Cleared so handleTracks selects the new external audio group when the re-prepared tracks
        // arrive.
        this.externalAudioSelected = false;
        reprepare(player.getPlayWhenReady());
    }

    /** Replaces the text track configured on the media item. */
    public void addExternalSubtitle(Uri uri, String mimeType, boolean autoPlay) {
        if (player == null || mediaItem == null) {
            return;
        }

        // The fixed id is what isExternalSubtitle matches, and the default flag lets the track be
        // selected unless text tracks are disabled.
        MediaItem.SubtitleConfiguration subtitle =
                new MediaItem.SubtitleConfiguration.Builder(uri)
                        .setId("zenledor-external")
                        .setMimeType(mimeType)
                        .setLabel("fa")
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .build();

        // A single-element list replaces any earlier sidecar subtitle instead of adding another
        // one.
        mediaItem = mediaItem.buildUpon()
                .setSubtitleConfigurations(java.util.Collections.singletonList(subtitle))
                .build();
        subtitleUrl = uri.toString();
        // Playback continues if it was already set to play, and starts when autoPlay is true.
        reprepare(autoPlay || player.getPlayWhenReady());
    }

    /** Adds a sidecar subtitle, guessing its MIME type from the url; no-op for null input. */
    public void setSubtitleUrl(String subUrl, boolean autoPlay) {
        if (subUrl == null) {
            return;
        }
        // Any url containing "srt" anywhere is treated as SubRip; every other url as WebVTT.
        addExternalSubtitle(Uri.parse(subUrl), subUrl.contains("srt") ? MimeTypes.APPLICATION_SUBRIP : MimeTypes.TEXT_VTT, autoPlay);
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /** Invoked after every seek discontinuity. */
    public void setTransitionCallback(Runnable callback) {
        this.transitionCallback = callback;
    }

    public void setResizeMode(int mode) {
        this.resizeMode = mode;
        // Applied to the view at once; createPlayer applies the layout again to each new player.
        applyVideoLayout();
    }

    public void setPlaybackSpeed(float speed) {
        // Stored so createPlayer can apply the same speed to later players.
        this.playbackSpeed = speed;
        if (player != null) {
            player.setPlaybackParameters(new PlaybackParameters(speed));
        }
    }

    public void setSubtitlesDisabled(boolean disabled) {
        // Stored so createPlayer applies the same text-track setting to each new player.
        this.subtitlesDisabled = disabled;
        applySubtitleState();
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public boolean areSubtitlesDisabled() {
        return subtitlesDisabled;
    }

    public boolean isPlaying() {
        // Reports the playWhenReady intent, so it is true while buffering too; isReady
        // additionally requires STATE_READY.
        return player != null && player.getPlayWhenReady();
    }

    public long getDuration() {
        // An unknown duration is reported as 0.
        return player != null && player.getDuration() != C.TIME_UNSET
                ? player.getDuration() : 0L;
    }

    public long getBufferedAhead() {
        // Never negative, and 0 without a player.
        return player != null
                ? Math.max(0L, player.getBufferedPosition() - player.getCurrentPosition())
                : 0L;
    }

    public boolean hasPlayer() {
        return player != null;
    }

    public boolean isReady() {
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void play() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Removes the sidecar subtitle from the media item and re-prepares,
     * keeping playWhenReady and position.
     */
    public void clearExternalSubtitle() {
        if (player == null || mediaItem == null) {
            return;
        }
        // Unlike clearSubtitles, this re-prepares so the removal reaches the player at once.
        mediaItem = mediaItem.buildUpon()
                .setSubtitleConfigurations(Collections.emptyList())
                .build();
        subtitleUrl = null;
        reprepare(player.getPlayWhenReady());
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public Uri getMediaUri() {
        return mediaUri;
    }

    public String getSubtitleUrl() {
        return subtitleUrl;
    }

    public long getPosition() {
        return player == null ? 0L : player.getCurrentPosition();
    }

    /** Attaches this controller's player to the PlayerView (surface owned by the screen). */
    public void attachPlayerView() {
        playerView.setPlayer(player);
    }

    /**
     * Edits only the stored item and field without re-preparing; the change reaches the player at
     * the next reprepare or restorePlayer.
     */
    public void clearSubtitles() {
        if (mediaItem != null) {
            mediaItem = mediaItem.buildUpon()
                    .setSubtitleConfigurations(Collections.emptyList())
                    .build();
        }
        subtitleUrl = null;
    }

    /**
     * Maps a playback error to a coarse MEDIA/SUBTITLE/AUDIO category by
     * walking its cause chain and passing what it finds to
     * {@link MediaKindResolver#resolveMediaKind}.
     *
     * @param error flagged error.
     * @return MediaKind category.
     */
    public MediaKindResolver.MediaKind classifyError(PlaybackException error) {
        String failingUrl = null;
        boolean cleartextIssue = false;
        boolean decoderIssue = false;
        // With else-if, one throwable sets at most one value. Only the first HttpDataSourceException found from the
        // outside in supplies the URL.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof HttpDataSource.HttpDataSourceException && failingUrl == null) {
                failingUrl = ((HttpDataSource.HttpDataSourceException) t).dataSpec.uri.toString();
            } else if (t instanceof ContentDataSource.ContentDataSourceException) {
                cleartextIssue = true;
            } else if (t instanceof ParserException) {
                decoderIssue = true;
            }
            // Stops the walk when a throwable names itself as its cause, so the loop cannot spin
            // on it.
            if (t.getCause() == t) {
                break;
            }
        }
        // Example: an HttpDataSourceException whose URI matches subtitleUrl gives SUBTITLE; with
        // no URL found, a ContentDataSourceException sets the first flag, which gives AUDIO
        // whenever an audio URI is set.
        return MediaKindResolver.resolveMediaKind(
                failingUrl,
                cleartextIssue,
                decoderIssue,
                subtitleUrl,
                mediaUri != null ? mediaUri.toString() : null);
    }

    private MediaSource buildMediaSource(MediaItem item, Uri uri) {
        // The main source always comes from the factory createPlayer built, so this must not run
        // before createPlayer.
        MediaSource mainSource = mediaSourceFactory.createMediaSource(item);
        if (uri == null || httpFactory == null) {
            return mainSource;
        }
        // The external audio track is merged with the main stream as a second source.
        ProgressiveMediaSource extSource = new ProgressiveMediaSource.Factory(httpFactory)
                .createMediaSource(MediaItem.fromUri(uri));
        // The main source comes first, so the external audio stays at index 1, which
        // isExternalAudio depends on.
        return new MergingMediaSource(mainSource, extSource);
    }

    private void applyVideoLayout() {
        // Resize mode goes on the view; the scaling mode set on the player is the same whatever
        // resizeMode holds.
        playerView.setResizeMode(resizeMode);

        ExoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.setVideoScalingMode(androidx.media3.common.C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }
    }

    private void applySubtitleState() {
        if (player == null) {
            return;
        }
        // Built on the current parameters so other settings, such as the override from
        // handleTracks, are kept.
        TrackSelectionParameters parameters = player.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, subtitlesDisabled)
                .build();
        player.setTrackSelectionParameters(parameters);
    }

    private ExoPlayer createPlayer() {
        // Releasing first means at most one player exists and the old one no longer reports to
        // playerListener.
        release();

        OkHttpDataSource.Factory upstreamFactory =
                new OkHttpDataSource.Factory(dataSourceFactory)
                        .setUserAgent("exoplayer");

        // DefaultDataSource serves local schemes such as content and file itself and sends network
        // URIs to the OkHttp upstream.
        httpFactory = new DefaultDataSource.Factory(appContext, upstreamFactory);
        mediaSourceFactory = new DefaultMediaSourceFactory(httpFactory);

        // The seek increment feeds the player's own seek-back and seek-forward; handling audio
        // becoming noisy pauses playback when audio output switches to the device speaker.
        player = new ExoPlayer.Builder(appContext)
                .setMediaSourceFactory(mediaSourceFactory)
                .setSeekBackIncrementMs(seekIncrementMs)
                .setSeekForwardIncrementMs(seekIncrementMs)
                .setAudioAttributes(DEFAULT_PARAMS, true)
                .setHandleAudioBecomingNoisy(true)
                .build();

        // Reset so the first state event of this player counts as a change and reaches the
        // listener.
        lastPlaybackState = Player.STATE_IDLE;
        lastPlayWhenReady = false;
        externalAudioSelected = false;

        player.addListener(playerListener);
        // The new player starts with defaults, so the speed, text-track and layout settings stored
        // on the controller are pushed into it.
        player.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
        applySubtitleState();
        applyVideoLayout();
        return player;
    }

    private void reprepare(boolean playWhenReady) {
        if (player == null || mediaItem == null || mediaSourceFactory == null) {
            return;
        }

        // The position is read before setMediaSource replaces the source, then passed as its start
        // position.
        long position = player.getCurrentPosition();
        player.setMediaSource(buildMediaSource(mediaItem, mediaUri), position);
        player.prepare();
        player.setPlayWhenReady(playWhenReady);
    }

    /** Seek step: 10 s on TV, 15 s elsewhere. */
    public static long seekIncrementFor(DeviceType deviceType) {
        // Example: TV gives 10000 ms; any other device type, including null, gives 15000 ms.
        return deviceType == DeviceType.TV ? 10000L : 15000L;
    }

    /** Once per external audio URI, selects the first audio group coming from the merged audio source. */
    private void handleTracks(Tracks tracks) {
        // Without a merged URI there is no external group to select, and the flag stops repeat
        // overrides for the same URI.
        if (mediaUri == null || externalAudioSelected || player == null) {
            return;
        }

        // Only the first matching audio group is overridden, and track 0 of it is chosen.
        for (Tracks.Group trackGroup : tracks.getGroups()) {
            TrackGroup group = trackGroup.getMediaTrackGroup();
            if (trackGroup.getType() != C.TRACK_TYPE_AUDIO || !isExternalAudio(trackGroup)) {
                continue;
            }
            externalAudioSelected = true;
            TrackSelectionParameters parameters = player.getTrackSelectionParameters()
                    .buildUpon()
                    .addOverride(new TrackSelectionOverride(group, 0))
                    .build();
            player.setTrackSelectionParameters(parameters);
            return;
        }
    }

    private void updatePlaybackState() {
        if (player == null) {
            return;
        }

        int playbackState = player.getPlaybackState();
        boolean playWhenReady = player.getPlayWhenReady();
        // The screen stays on only while set to play and in READY or BUFFERING; pausing or ending
        // lets it turn off.
        playerView.setKeepScreenOn(shouldKeepScreenOn(playbackState, playWhenReady));

        // Computed against the previous values before they are overwritten below.
        PlayerState prevPlayerState = toPlayerState(
                playbackState,
                playbackState != lastPlaybackState,
                playWhenReady != lastPlayWhenReady
        );
        // The baseline is updated even with no listener, so later events compare against the real
        // last state.
        lastPlaybackState = playbackState;
        lastPlayWhenReady = playWhenReady;

        PlaybackListener currentListener = listener;
        if (currentListener == null) {
            return;
        }

        if (prevPlayerState == PlayerState.BUFFERING) {
            currentListener.onBuffering();
        } else if (prevPlayerState == PlayerState.READY) {
            currentListener.onReady(playWhenReady);
        } else if (prevPlayerState == PlayerState.ENDED) {
            currentListener.onEnded();
        }
    }

    /**
     * Example: READY to READY with playWhenReady going true to false gives READY, so
     * onReady(false) fires on pause; BUFFERING to BUFFERING gives NONE; IDLE always gives NONE.
     */
    static PlayerState toPlayerState(
            int playbackState,
            boolean playbackStateChanged,
            boolean playWhenReadyChanged
    ) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                return playbackStateChanged ? PlayerState.BUFFERING : PlayerState.NONE;
            case Player.STATE_READY:
                return playbackStateChanged || playWhenReadyChanged ? PlayerState.READY : PlayerState.NONE;
            case Player.STATE_ENDED:
                return playbackStateChanged ? PlayerState.ENDED : PlayerState.NONE;
            case Player.STATE_IDLE:
            default:
                return PlayerState.NONE;
        }
    }

    static boolean shouldKeepScreenOn(int playbackState, boolean playWhenReady) {
        return playWhenReady
                && (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING);
    }

    /** Groups of the second merged source carry the "1:" id prefix. */
    public static boolean isExternalAudio(Tracks.Group trackGroup) {
        return trackGroup.getMediaTrackGroup().id.startsWith("1:");
    }

    public static boolean isExternalSubtitle(Tracks.Group trackGroup) {
        String formatId = null;
        // An empty group has no format, so it is never reported as external.
        if (trackGroup.getMediaTrackGroup().length > 0) {
            formatId = trackGroup.getTrackFormat(0).id;
        }

        // endsWith rather than equals, so an id with something prefixed before the configured
        // subtitle id still matches.
        return formatId != null && formatId.endsWith("zenledor-external");
    }

    static boolean isHlsType(String type) {
        // Exact, case-sensitive match; "HLS" or a null type is not HLS.
        return "hls".equals(type) || "m3u8".equals(type);
    }
}
