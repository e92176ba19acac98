/*
 * Converts subtitle preferences from an older palette into the index scheme SubtitleStyleStore
 * uses, once per settings store. The "subtitle_palette_v" key gates it: below 2 it reads each
 * color as a stored index or, failing that, finds the stored legacy color value in the legacy
 * arrays, remaps the index through the tables below, saves the result through
 * SubtitleStyleStore.saveStyle and marks version 2. SubtitleStyleStore calls it before every read
 * and write, so the conversion happens lazily at first access.
 */
package app.player;

import app.settings2.PreferenceStore;

public abstract class SubtitleStyleMigration {

    /**
     * Indexed by an old background index; an index past the end falls back to 1 in
     * mapBackgroundIndex.
     */
    private static final int[] BG_INDEX_MAP = new int[]{
            0,
            2,
            1,
            3,
            1,
            1,
            1,
            1
    };
    private static final int[] TEXT_INDEX_MAP = new int[]{
            0,
            0,
            0,
            2,
            0,
            3,
            1
    };

    /**
     * An index key already present is still treated as an old-palette index and remapped.
     */
    static void migrateLegacySettings(PreferenceStore subtitleSettings) {
        if (subtitleSettings.getInt("subtitle_palette_v") >= 2) {
            return;
        }
        int textSize = subtitleSettings.getInt("TXT_SIZE");
        int textColorCode = readColorIndex(subtitleSettings, "txt_COLOR_CODE", "TXT_COLOR", SubtitleStyleStore.LEGACY_TEXT_COLORS);
        int backgroundColorCode = readColorIndex(subtitleSettings, "BG_COLOR_CODE", "BG_COLOR", SubtitleStyleStore.LEGACY_BACKGROUND_COLORS);
        // Missing colors (-1) fall back to 0 for text and 1 for background, and a size of zero or
        // below becomes 18.
        SubtitleStyleStore.SubtitleStyle style = new SubtitleStyleStore.SubtitleStyle(
                textSize <= 0 ? 18 : textSize,
                textColorCode < 0 ? 0 : mapTextIndex(textColorCode),
                backgroundColorCode < 0 ? 1 : mapBackgroundIndex(backgroundColorCode)
        );
        SubtitleStyleStore.saveStyle(subtitleSettings, style);
        // Written after the style so the style keys hold the converted values before the version
        // is marked.
        subtitleSettings.putInt("subtitle_palette_v", 2);
    }

    /**
     * Returns -1 when neither key is present or the legacy value matches no array entry; the first
     * matching entry wins.
     */
    private static int readColorIndex(PreferenceStore subtitleSettings, String indexKey, String legacyColorKey, int[] legacyColors) {
        if (subtitleSettings.contains(indexKey)) {
            return subtitleSettings.getInt(indexKey);
        }
        if (subtitleSettings.contains(legacyColorKey)) {
            int legacyColor = subtitleSettings.getInt(legacyColorKey);
            for (int i = 0; i < legacyColors.length; i++) {
                if (legacyColors[i] == legacyColor) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Example: index 9 is past the end of the table, so it maps to 1; a negative index does the
     * same.
     */
    static int mapBackgroundIndex(int oldIndex) {
        return oldIndex < 0 || oldIndex >= BG_INDEX_MAP.length ? 1 : BG_INDEX_MAP[oldIndex];
    }

    /**
     * Out-of-range indexes, negative or past the end, map to 0.
     */
    static int mapTextIndex(int oldIndex) {
        return oldIndex < 0 || oldIndex >= TEXT_INDEX_MAP.length ? 0 : TEXT_INDEX_MAP[oldIndex];
    }
}
