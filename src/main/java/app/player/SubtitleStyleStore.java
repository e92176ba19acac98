/*
 * Persists subtitle appearance in a PreferenceStore and applies it to a player's SubtitleView.
 * SubtitleStyle is an immutable value whose constructor clamps size and color indexes into range;
 * saveStyle writes both the indexes and the resolved ARGB colors, so loadStyle reads indexes while
 * the color getters read the stored colors. Every read and write first runs
 * SubtitleStyleMigration, so older preferences are converted before any key is used.
 */
package app.player;

import com.zenledor.android.R;
import app.settings2.PreferenceStore;
import app.util.TextFormatter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.util.Locale;

/**
 * Kalıcı altyazı stili okuyucu/yazıcı.
 */
public class SubtitleStyleStore {

    /**
     * Value type compared by its three fields; every instance passes through the clamping
     * constructor.
     */
    public static final class SubtitleStyle {
        public final int textSize;
        public final int textColorIndex;
        public final int backgroundColorIndex;

        public static SubtitleStyle defaultStyle() {
            return new SubtitleStyle(
                    18,
                    0,
                    1
            );
        }

        /**
         * Clamping keeps the color getters in bounds: size 100 becomes 60, size 3 becomes 8, and a
         * color index of -2 becomes 0.
         */
        public SubtitleStyle(int textSize, int textColorIndex, int backgroundColorIndex) {
            this.textSize = clampRange(textSize, 8, 60);
            this.textColorIndex = clampRange(textColorIndex, 0, TEXT_COLORS.length - 1);
            this.backgroundColorIndex = clampRange(backgroundColorIndex, 0, BACKGROUND_COLORS.length - 1);
        }

        public int getTextColor() {
            return TEXT_COLORS[textColorIndex];
        }

        public int getBackgroundColor() {
            return BACKGROUND_COLORS[backgroundColorIndex];
        }

        /**
         * Returns a new instance through the constructor, so the new value is clamped; the
         * receiver is not changed.
         */
        public SubtitleStyle withTextSize(int newTextSize) {
            return new SubtitleStyle(newTextSize, textColorIndex, backgroundColorIndex);
        }

        public SubtitleStyle withTextColorIndex(int newIndex) {
            return new SubtitleStyle(textSize, newIndex, backgroundColorIndex);
        }

        public SubtitleStyle withBackgroundIndex(int newIndex) {
            return new SubtitleStyle(textSize, textColorIndex, newIndex);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SubtitleStyle)) return false;
            SubtitleStyle that = (SubtitleStyle) o;
            return textSize == that.textSize
                    && textColorIndex == that.textColorIndex
                    && backgroundColorIndex == that.backgroundColorIndex;
        }

        @Override
        public int hashCode() {
            int result = textSize;
            result = 31 * result + textColorIndex;
            result = 31 * result + backgroundColorIndex;
            return result;
        }
    }

    /**
     * Text palette addressed by textColorIndex; its length sets the upper clamp bound.
     */
    public static final int[] TEXT_COLORS = new int[] {
            -1,
            0xFFFFEB3B,
            0xFF4ADE80,
            0xFF60A5FA,
            0xFFF472B6
    };

    public static final int[] BACKGROUND_COLORS = new int[] {
            0x00000000,
            0x8C000000,
            0xFF000000,
            0xFF1E2229
    };

    /**
     * Older color values that SubtitleStyleMigration matches by equality to recover an old index.
     */
    static final int[] LEGACY_TEXT_COLORS = new int[] {
            Color.BLACK, Color.WHITE, Color.GRAY, Color.GREEN,
            Color.RED, Color.BLUE, Color.YELLOW
    };

    static final int[] LEGACY_BACKGROUND_COLORS = new int[] {
            Color.TRANSPARENT, Color.BLACK, Color.WHITE, Color.GRAY,
            Color.GREEN, Color.RED, Color.BLUE, Color.YELLOW
    };

    private final PreferenceStore settings;

    public SubtitleStyleStore(PreferenceStore settings) {
        this.settings = settings;
    }

    /**
     * Reads indexes and size, which the constructor clamps, so out-of-range stored values come
     * back in range.
     */
    public SubtitleStyle loadStyle() {
        SubtitleStyleMigration.migrateLegacySettings(settings);
        return new SubtitleStyle(
                settings.getInt("TXT_SIZE"),
                settings.getInt("txt_COLOR_CODE"),
                settings.getInt("BG_COLOR_CODE")
        );
    }

    public void storeStyle(SubtitleStyle style) {
        SubtitleStyleMigration.migrateLegacySettings(settings);
        saveStyle(settings, style);
    }

    /**
     * Writes the ARGB colors next to the indexes, so the getters below and loadStyle agree as long
     * as writes go through here.
     */
    static void saveStyle(PreferenceStore settings, SubtitleStyle style) {
        settings.putInt("TXT_SIZE", style.textSize);
        settings.putInt("TXT_COLOR", style.getTextColor());
        settings.putInt("BG_COLOR", style.getBackgroundColor());
        settings.putInt("txt_COLOR_CODE", style.textColorIndex);
        settings.putInt("BG_COLOR_CODE", style.backgroundColorIndex);
    }

    /**
     * A view without a SubtitleView is left unchanged.
     */
    public void applyTo(PlayerView playerView) {
        SubtitleView subtitleView = playerView.getSubtitleView();
        if (subtitleView == null) return;
        // Embedded cue sizes and styles are turned off so the stored size and colors win over
        // those carried in the subtitle file.
        subtitleView.setApplyEmbeddedFontSizes(false);
        subtitleView.setApplyEmbeddedStyles(false);
        // Size is taken in scaled pixels from the stored value, not from a SubtitleStyle.
        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSize());
        subtitleView.setStyle(new CaptionStyleCompat(
                getTextColor(),
                getBackgroundColor(),
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_NONE,
                Color.TRANSPARENT,
                null
        ));
    }

    public int getTextSize() {
        SubtitleStyleMigration.migrateLegacySettings(settings);
        return settings.getInt("TXT_SIZE");
    }

    /**
     * Returns the stored ARGB value, not the index.
     */
    public int getTextColor() {
        SubtitleStyleMigration.migrateLegacySettings(settings);
        return settings.getInt("TXT_COLOR");
    }

    public int getBackgroundColor() {
        SubtitleStyleMigration.migrateLegacySettings(settings);
        return settings.getInt("BG_COLOR");
    }

    public static String[] getStyleNames(Context context) {
        return context.getResources().getStringArray(R.array.subtitle_style_list);
    }

    public static String formatStyleLabel(SubtitleStyle style, String[] styleNames, String indicatorFormat) {
        // The label is chosen by textColorIndex; an index beyond the names array gives an empty
        // label.
        String styleLabel = style.textColorIndex < styleNames.length
                ? styleNames[style.textColorIndex]
                : "";

        // indicatorFormat receives two arguments: the formatted size first, then the label;
        // Locale.ROOT keeps the formatting independent of the device locale.
        return String.format(
                Locale.ROOT,
                indicatorFormat,
                TextFormatter.formatNumber(style.textSize),
                styleLabel
        );
    }

    static int clampRange(int value, int min, int max) {
        return clampInt(value, min, max);
    }

    /**
     * Example: (70, 8, 60) gives 60 and (5, 8, 60) gives 8; the result assumes min is not above
     * max.
     */
    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

}
