/*
 * Result of the favorite folder picker, built only through saved and removed. saved marks the
 * title as added and copies wasFavorite into moved, while removed clears every field.
 */
package support;

/**
 * Outcome of the favorite folder picker: the title was saved (newly, or moved from another
 * folder) into folderId (null for no folder), or removed from favorites.
 */
public final class DownloadStatus {
    private final boolean added;
    public final boolean moved;
    public final Integer folderId;
    public final String folderName;

    private DownloadStatus(boolean added, boolean moved, Integer folderId, String folderName) {
        this.added = added;
        this.moved = moved;
        this.folderId = folderId;
        this.folderName = folderName;
    }

    /** wasFavorite true means the title moved between folders. */
    public static DownloadStatus saved(boolean wasFavorite, Integer folderId, String folderName) {
        // folderId and folderName are stored as given, so a null folderId means no folder.
        return new DownloadStatus(true, wasFavorite, folderId, folderName);
    }

    public static DownloadStatus removed() {
        return new DownloadStatus(false, false, null, null);
    }

    /** True while the title is a favorite. */
    public boolean isAdded() {
        return added;
    }

    /** True when the title ended up saved, false when it was removed. */
    public boolean isSuccess() {
        // Reports the same flag as isAdded, so a removal reads as false from both.
        return added;
    }
}
