/*
 * Builds a flat list of folder rows for display: the "all" row first, then the "no folder" row,
 * then one row per user folder. N folders therefore give N + 2 rows. Each row carries a key, a
 * label, a count suffix, the combined display text, and a flag set when its key equals the key of
 * the selected page request.
 */
package com.zenledor.android.feature.favorites;

import app.util.TextFormatter;

import com.zenledor.android.network.model.favorites.FolderDto;
import com.zenledor.android.network.model.favorites.FolderListResponse;

import java.util.ArrayList;
import java.util.List;

import folders.FavoritesPageRequest;

/**
 * Builds the list of folder rows: all favorites, unfiled favorites, then each user folder.
 */
public abstract class FolderRowBuilder {

    public static final class FolderRow {

        /**
         * "all" for the total row, "none" for the unfiled row, or the folder id as a string, such
         * as "42".
         */
        public final String key;
        public final String label;

        FolderRow(String key, String label, String countText, boolean selected) {
            this.key = key;
            this.label = label;
            this.countText = countText;
            // Label and count joined for display; for "Travel" with a `countText` of " · 12", this
            // gives "Travel · 12".
            this.display = label + countText;
            this.selected = selected;
        }

        public final String countText;
        public final String display;
        public final boolean selected;
    }

    public static List<FolderRow> buildFolderRows(
            FolderListResponse folders,
            FavoritesPageRequest selectedFolder,
            String allFoldersLabel,
            String noFolderLabel) {
        List<FolderRow> rows = new ArrayList<>();
        // The "all" row uses the response's total, and the "none" row uses its `noneCount()`, not
        // a sum over the folders.
        rows.add(createRow("all", allFoldersLabel, folders.total, selectedFolder));
        rows.add(createRow("none", noFolderLabel, folders.noneCount(), selectedFolder));
        for (FolderDto folder : folders.folders()) {
            rows.add(createRow(
                    String.valueOf(folder.id),
                    folder.name,
                    folder.count,
                    selectedFolder));
        }
        return rows;
    }

    private static FolderRow createRow(String key, String label, int count, FavoritesPageRequest selected) {
        // A row is selected when its key equals the request's folder key, so a folder with id 5 is
        // selected only when that key is "5".
        return new FolderRow(key, label, " · " + TextFormatter.formatCount(count), key.equals(selected.getFolderKey()));
    }
}
