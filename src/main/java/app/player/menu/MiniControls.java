package app.player.menu;

import android.view.View;

import androidx.media3.ui.PlayerView;

import app.player.SubtitleStyleStore;
import app.settings2.PreferenceStore;
import app.ui.ColorPicker;

/**
 * Subtitle style controls inside the settings panel (text size, text and background colour).
 * Changes are stored and applied to the player's subtitles at once.
 */
final class MiniControls {

    private final View root;
    private final SubtitleStyleStore styleStore;
    private final PlayerView playerView;
    private final ColorPicker picker;

    MiniControls(View root, PreferenceStore prefs, PlayerView playerView) {
        this.root = root;
        this.styleStore = new SubtitleStyleStore(prefs);
        this.playerView = playerView;
        this.picker = new ColorPicker(root, true, this::onStyleChanged);
    }

    void show() {
        picker.updateValue(styleStore.loadStyle());
        root.setVisibility(View.VISIBLE);
    }

    void hide() {
        root.setVisibility(View.GONE);
    }

    private void onStyleChanged(SubtitleStyleStore.SubtitleStyle style) {
        styleStore.storeStyle(style);
        styleStore.applyTo(playerView);
    }
}
