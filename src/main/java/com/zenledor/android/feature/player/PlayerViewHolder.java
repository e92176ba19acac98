/*
 * Looks up and holds the player overlay's views once, from the PlayerView passed to the
 * constructor, so the gesture controller and control code can share them without repeated
 * findViewById calls. Each field is final and assigned from one layout id; the two slider fields
 * are cast copies of their plain View lookups.
 */
package com.zenledor.android.feature.player;

import android.view.View;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import com.zenledor.android.R;

/** View references for the player chrome, gesture controller, and control updates. */
public final class PlayerViewHolder {
    /**
     * findViewById returns null for an id missing from the inflated layout, so any of these fields
     * can be null if the layout lacks that view.
     */
    public final View backgroundView;
    public final View brightnessPanel;
    public final View topBar;
    public final View bottomBar;
    public final View centerControls;
    public final View volumeSliderView;
    public final View brightnessSliderView;
    /**
     * Same object as volumeSliderView, cast to GlassSliderView; PlayerGestureController uses these
     * typed fields for max, value and change listener.
     */
    public final GlassSliderView volumeSlider;
    public final GlassSliderView brightnessSlider;
    public final View playPauseButton;
    public final View skipBackButton;
    public final View skipForwardButton;
    public final View nextButton;
    public final View subtitleButton;
    public final View settingsButton;
    public final View lockButton;
    public final View fullscreenButton;
    public final View closeButton;
    public final TextView currentTimeLabel;
    public final TextView totalTimeLabel;
    public final TextView speedLabel;

    PlayerViewHolder(PlayerView playerView) {
        // --- Layers & containers ---
        backgroundView = playerView.findViewById(R.id.background);
        topBar = playerView.findViewById(R.id.top_bar);
        bottomBar = playerView.findViewById(R.id.bottom_bar);
        centerControls = playerView.findViewById(R.id.center_controls);
        brightnessPanel = playerView.findViewById(R.id.brightness_panel);
        volumeSliderView = playerView.findViewById(R.id.volume_slider);
        brightnessSliderView = playerView.findViewById(R.id.brightness_slider);

        // The cast throws ClassCastException if the layout puts a different view type at that id;
        // a null lookup passes the cast and stays null.
        volumeSlider = (GlassSliderView) volumeSliderView;
        brightnessSlider = (GlassSliderView) brightnessSliderView;

        // --- Labels ---
        currentTimeLabel = playerView.findViewById(R.id.current_time);
        totalTimeLabel = playerView.findViewById(R.id.total_time);
        speedLabel = playerView.findViewById(R.id.speed_label);

        // --- Transport (play/pause/skip) ---
        skipBackButton = playerView.findViewById(R.id.skip_back);
        playPauseButton = playerView.findViewById(R.id.play_pause);
        skipForwardButton = playerView.findViewById(R.id.skip_forward);

        // --- Toolbar actions ---
        lockButton = playerView.findViewById(R.id.lock);
        subtitleButton = playerView.findViewById(R.id.subtitle);
        nextButton = playerView.findViewById(R.id.next);
        fullscreenButton = playerView.findViewById(R.id.fullscreen);
        settingsButton = playerView.findViewById(R.id.settings);

        // The close button is looked up last, outside the toolbar group above.
        closeButton = playerView.findViewById(R.id.close);
    }
}
