/*
 * Describes one favorites list query as a value object; every with* copy except withPage resets
 * the page to 1, so a new folder, type or sort always starts from the first page. The folder key
 * drives getFolderId, getScope and getApiFolderId, all based on whether the key parses as an
 * integer.
 */
package folders;

/**
 * What the favorites screen lists: a folder key ("all", "none" for favorites in no folder, or a
 * folder id in decimal), a type filter ("all", "movie", "series"), a sort ("new", "old", "imdb")
 * and the page to fetch. Immutable; the with* methods return changed copies.
 */
public final class FavoritesPageRequest {
    private final String folderKey;
    private final String type;
    private final String sort;
    private final int page;

    public FavoritesPageRequest(String folderKey, String type, String sort, int page) {
        this.folderKey = folderKey;
        this.type = type;
        this.sort = sort;
        this.page = page;
    }

    public static FavoritesPageRequest all() {
        return new FavoritesPageRequest("all", "all", "new", 1);
    }

    public FavoritesPageRequest withFolder(String key) {
        return new FavoritesPageRequest(key, type, sort, 1);
    }

    public FavoritesPageRequest withFilter(String type, String sort) {
        return new FavoritesPageRequest(folderKey, type, sort, 1);
    }

    /**
     * withType and withSort keep the other filter value and reset the page through withFilter.
     */
    public FavoritesPageRequest withType(String type) {
        return withFilter(type, sort);
    }

    public FavoritesPageRequest withSort(String sort) {
        return withFilter(type, sort);
    }

    public FavoritesPageRequest withPage(int page) {
        return new FavoritesPageRequest(folderKey, type, sort, page);
    }

    public String getFolderKey() {
        return folderKey;
    }

    /** "all", "none" or "folder". */
    public String getScope() {
        return getFolderId() != null ? "folder" : folderKey;
    }

    /** The user folder shown, or null for "all" and "none". */
    public Integer getFolderId() {
        // "all" and "none" throw here and give null; "12" gives 12.
        try {
            return Integer.valueOf(folderKey);
        } catch (NumberFormatException notAFolder) {
            return null;
        }
    }

    /** True when one user folder is shown, so it can be edited. */
    public boolean isVisible() {
        return getFolderId() != null;
    }

    /** The folder_id the list request takes: 0 for all favorites, -1 for no folder. */
    public int getApiFolderId() {
        // Worked cases: "12" sends 12, "none" sends -1, "all" and any other non-numeric key send
        // 0.
        Integer folderId = getFolderId();
        if (folderId != null) return folderId;
        return "none".equals(folderKey) ? -1 : 0;
    }

    /** Whether a favorite filed in folderId (null for no folder) belongs to this list. */
    public boolean containsFolder(Integer folderId) {
        // Example: key "12" accepts folderId 12 by comparing its decimal text and rejects null;
        // key "none" accepts only null.
        if ("all".equals(folderKey)) return true;
        if ("none".equals(folderKey)) return folderId == null;
        return folderId != null && folderKey.equals(String.valueOf(folderId));
    }

    public String getType() {
        return type;
    }

    public String getSort() {
        return sort;
    }

    /** The type filter in the form the list request sends it. */
    public String getOrder() {
        // Same value as getType; only the name differs.
        return type;
    }

    public int getPage() {
        return page;
    }
}
