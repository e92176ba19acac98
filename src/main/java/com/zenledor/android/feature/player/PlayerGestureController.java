/*
 * Adds touch gestures to the player view when the PLAYER_GESTURES entitlement is on: a double tap
 * seeks 15 seconds back or forward depending on which half was tapped, and two sliders drive
 * music-stream volume and window brightness. Volume is kept on a scale ten times the stream's step
 * count so the slider moves finer than the stream. syncVolumeSlider re-reads the stream volume
 * into the slider.
 */
package com.zenledor.android.feature.player;

import entitlements.Entitlements.Feature;
import app.player.PlaybackController;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.media3.ui.PlayerView;

import container.AppContainer;

/** Installs double-tap seeking and volume/brightness sliders on the player view. */
class PlayerGestureController {
    private final Activity activity;
    private final PlayerView playerView;
    private final PlaybackController playbackController;
    private final PlayerViewHolder views;

    PlayerGestureController(Activity activity, PlayerView playerView, PlaybackController playbackController, PlayerViewHolder views) {
        this.activity = activity;
        this.playerView = playerView;
        this.playbackController = playbackController;
        this.views = views;
    }

    /**
     * With the entitlement off nothing is bound, so neither sliders nor double tap get listeners.
     */
    void enable() {
        if (!AppContainer.getInstance().getEntitlements().isEnabled(Feature.PLAYER_GESTURES)) {
            return;
        }
        bindDoubleTapSeek();
        bindVolumeAndBrightness();
    }

    void syncVolumeSlider() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Uses the same x10 scale as bindVolumeAndBrightness: stream volume 7 shows as 70.
            views.volumeSlider.setValue(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 10);
        }
    }

    private void bindDoubleTapSeek() {
        GestureDetector detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Accessors are used because this runs inside an anonymous listener, not the
                // controller itself.
                long seekMs = getSeekOffset(event.getX(), getPlayerView(PlayerGestureController.this).getWidth());
                getPlaybackController(PlayerGestureController.this).seekBy(seekMs);
                return true;
            }
        });

        playerView.setOnTouchListener((v, event) -> dispatchTouch(detector, v, event));
    }

    private void bindVolumeAndBrightness() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // A stream max of 15 gives a slider max of 150.
            views.volumeSlider.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 10);
            views.volumeSlider.setValue(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 10);
            views.volumeSlider.setOnChangeListener(progress -> setSystemVolume(audioManager, progress));
        }

        views.brightnessSlider.setMax(255);
        views.brightnessSlider.setValue(readScreenBrightness());
        views.brightnessSlider.setOnChangeListener(this::setScreenBrightness);
    }

    private int readScreenBrightness() {
        try {
            // Reads the system-wide brightness (0–255) only to seed the slider; 128 is used when
            // the setting is absent.
            return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            return 128;
        }
    }

    private void setScreenBrightness(int progress) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        // Changes only this window's brightness: progress 128 gives about 0.502, and progress 0 is
        // raised to 0.01 so the value never drops to zero.
        layoutParams.screenBrightness = Math.max(0.01f, progress / 255.0f);
        activity.getWindow().setAttributes(layoutParams);
    }

    private static boolean dispatchTouch(GestureDetector detector, View view, MotionEvent event) {
        detector.onTouchEvent(event);
        // Returning false lets the player view still handle the touch itself after the detector
        // sees it.
        return false;
    }

    static PlaybackController getPlaybackController(PlayerGestureController host) {
        return host.playbackController;
    }

    static PlayerView getPlayerView(PlayerGestureController host) {
        return host.playerView;
    }

    static long getSeekOffset(float x, float width) {
        // A tap exactly on the midpoint counts as the left half: width 1000 and x 500 give
        // -15000ms.
        return x <= width / 2f ? -15000L : 15000L;
    }

    private static void setSystemVolume(AudioManager audioManager, int progress) {
        // Rounds back to stream steps: progress 73 becomes round(7.3) = 7.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(progress / 10f), 0);
    }
}
